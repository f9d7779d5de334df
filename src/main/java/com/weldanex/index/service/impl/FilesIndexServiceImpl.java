/*
 * Maintains document index rows that tie a stored file to its owner, organisation, group,
 * category, visibility and department, and builds a detail view from them. createIndex inserts a
 * row in DRAFT status with sync status PENDING, and updateStatus and updateSyncStatus later change
 * those two fields by id. getDocDetail reads one index row, then fetches the file record, its type
 * row, owner, organisation, group, metadata and live tag links through the injected mappers. Any
 * part it cannot find is left unset. The list methods filter by owner, organisation, group,
 * category or department and sort newest first; listByDeptCode also pages its results and keeps
 * only PUBLISHED rows.
 */
package com.weldanex.index.service.impl;

import cn.hutool.core.util.StrUtil;

import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.baomidou.mybatisplus.extension.plugins.pagination.Page;
import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;
import com.weldanex.index.dto.DocDetailVO;
import com.weldanex.index.entity.FilesIndex;
import com.weldanex.index.entity.FilesInfo;
import com.weldanex.index.entity.FilesMeta;
import com.weldanex.index.entity.FilesTagRelation;
import com.weldanex.index.entity.FilesType;
import com.weldanex.index.entity.IndexGroup;
import com.weldanex.index.entity.IndexOrg;
import com.weldanex.index.entity.IndexUser;
import com.weldanex.index.mapper.FileIndexEventMapper;
import com.weldanex.index.mapper.FilesContentMapper;
import com.weldanex.index.mapper.FilesIndexMapper;
import com.weldanex.index.mapper.FilesInfoMapper;
import com.weldanex.index.mapper.FilesMetaMapper;
import com.weldanex.index.mapper.FilesTagRelationMapper;
import com.weldanex.index.mapper.FilesTypeMapper;
import com.weldanex.index.mapper.IndexGroupMapper;
import com.weldanex.index.mapper.IndexOrgMapper;
import com.weldanex.index.mapper.IndexUserMapper;
import com.weldanex.index.service.FilesIndexService;

import java.time.LocalDateTime;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

/**
 * 文档索引服务实现类
 *
 * <p>提供文档索引的创建、查询、更新状态等操作，支持文档详情的多表联查组装。</p>
 *
 * @see FilesIndex
 * @see FilesIndexService
 */
@Service
public class FilesIndexServiceImpl extends ServiceImpl<FilesIndexMapper, FilesIndex> implements FilesIndexService {

    private static final Logger log = LoggerFactory.getLogger(FilesIndexServiceImpl.class);

    /**
     * Mappers for related tables, each assigned once in the constructor; getDocDetail reads
     * through the info, type, user, org, group, meta and tag-relation mappers.
     */
    private final FilesInfoMapper filesInfoMapper;
    private final FilesTypeMapper filesTypeMapper;
    private final FilesContentMapper filesContentMapper;
    private final IndexUserMapper indexUserMapper;
    private final IndexOrgMapper indexOrgMapper;
    private final IndexGroupMapper indexGroupMapper;
    private final FileIndexEventMapper fileIndexEventMapper;
    private final FilesMetaMapper filesMetaMapper;
    private final FilesTagRelationMapper filesTagRelationMapper;

    /**
     * 构造器注入所有依赖
     */
    public FilesIndexServiceImpl(
            FilesInfoMapper filesInfoMapper,
            FilesTypeMapper filesTypeMapper,
            FilesContentMapper filesContentMapper,
            IndexUserMapper indexUserMapper,
            IndexOrgMapper indexOrgMapper,
            IndexGroupMapper indexGroupMapper,
            FileIndexEventMapper fileIndexEventMapper,
            FilesMetaMapper filesMetaMapper,
            FilesTagRelationMapper filesTagRelationMapper) {
        this.filesInfoMapper = filesInfoMapper;
        this.filesTypeMapper = filesTypeMapper;
        this.filesContentMapper = filesContentMapper;
        this.indexUserMapper = indexUserMapper;
        this.indexOrgMapper = indexOrgMapper;
        this.indexGroupMapper = indexGroupMapper;
        this.fileIndexEventMapper = fileIndexEventMapper;
        this.filesMetaMapper = filesMetaMapper;
        this.filesTagRelationMapper = filesTagRelationMapper;
    }

    /**
     * 创建文档索引
     *
     * <p>初始状态为 DRAFT，同步状态为 PENDING。</p>
     *
     * @param fileId      文件ID
     * @param ownerId     所有者用户ID
     * @param orgId       所属机构ID
     * @param groupId    所属小组ID
     * @param creatorId  创建人ID
     * @param docTitle    文档标题
     * @param docCategory 文档分类
     * @param visibility 可见性
     * @param deptCode   科室编码
     * @return 创建的文档索引实体
     */
    @Override
    public FilesIndex createIndex(Long fileId, Long ownerId, Long orgId, Long groupId,
                                   Long creatorId, String docTitle, String docCategory,
                                   String visibility, String deptCode) {
        FilesIndex index = new FilesIndex();
        index.setFileId(fileId);
        // A null owner falls back to the creator, so the index has an owner whenever creatorId is
        // given; listByOwner and listOrgIdsByOwner match on this field.
        index.setOwnerId(ownerId != null ? ownerId : creatorId);
        index.setOrgId(orgId);
        index.setGroupId(groupId);
        index.setCreatorId(creatorId);
        index.setDocTitle(docTitle);
        // A blank or null category defaults to GENERAL and a blank or null visibility defaults to
        // PRIVATE; title, org, group and dept code are stored as given, nulls included.
        index.setDocCategory(StrUtil.isNotBlank(docCategory) ? docCategory : "GENERAL");
        index.setVisibility(StrUtil.isNotBlank(visibility) ? visibility : "PRIVATE");
        index.setDeptCode(deptCode);
        // New indexes start as DRAFT with sync PENDING; listByDeptCode returns only PUBLISHED
        // rows, so a document stays out of department listings until updateStatus sets that value.
        index.setStatus("DRAFT");
        index.setSyncStatus("PENDING");
        index.setCreateTime(LocalDateTime.now());
        index.setUpdateTime(LocalDateTime.now());
        save(index);
        // The id is read after save, so it is whatever the insert filled back onto the entity.
        log.info("文档索引创建成功: indexId={}, fileId={}, docTitle={}", index.getId(), fileId, docTitle);
        return index;
    }

    /**
     * 获取文档详情
     *
     * <p>多表联查，组装所有信息包括文件基础信息、所有者信息、机构信息、小组信息及元数据。</p>
     *
     * @param indexId 索引ID
     * @return 文档详情VO，如果不存在则返回null
     */
    @Override
    public DocDetailVO getDocDetail(Long indexId) {
        FilesIndex index = getById(indexId);
        // An unknown id yields null rather than an empty view.
        if (index == null) {
            return null;
        }
        DocDetailVO vo = new DocDetailVO();
        vo.setIndexId(index.getId());
        vo.setDocTitle(index.getDocTitle());
        vo.setDocCategory(index.getDocCategory());
        vo.setVisibility(index.getVisibility());
        vo.setStatus(index.getStatus());
        vo.setSyncStatus(index.getSyncStatus());
        vo.setDeptCode(index.getDeptCode());
        vo.setCreateTime(index.getCreateTime());
        vo.setUpdateTime(index.getUpdateTime());

        // 关联文件基础信息
        FilesInfo info = filesInfoMapper.selectById(index.getFileId());
        // The file record is looked up by the index's fileId; when it is missing, every file and
        // type field stays unset, but owner, org, group, metadata and tags are still filled.
        if (info != null) {
            vo.setInfoId(info.getId());
            vo.setFileName(info.getName());
            vo.setFileCode(info.getFileCode());
            vo.setFileType(info.getFileType());
            vo.setCoverImgUrl(info.getCoverImgUrl());
            vo.setMimeType(info.getMimeType());

            // 查询文件类型信息
            LambdaQueryWrapper<FilesType> typeWrapper = new LambdaQueryWrapper<>();
            typeWrapper.eq(FilesType::getFileId, info.getId());
            // selectOne expects at most one FilesType row per file id, which matches the single
            // row createFileInfo inserts for each file.
            FilesType type = filesTypeMapper.selectOne(typeWrapper);
            if (type != null) {
                vo.setFileSize(type.getFileSize());
                vo.setFilePages(type.getFilePages());
                vo.setTypeId(type.getId());
                vo.setStoreType(type.getStoreType());
                vo.setEncryptType(type.getEncryptType());
                // A null state stays null instead of being unboxed; otherwise its int value is
                // copied into processState.
                vo.setProcessState(type.getState() != null ? type.getState().intValue() : null);
            }
        }

        // 关联所有者信息
        if (index.getOwnerId() != null) {
            // Owner, organisation and group are each looked up only when their id is set, and a
            // missing row leaves the matching name null.
            IndexUser user = indexUserMapper.selectById(index.getOwnerId());
            if (user != null) {
                vo.setOwnerName(user.getName());
            }
        }

        // 关联机构信息
        if (index.getOrgId() != null) {
            IndexOrg org = indexOrgMapper.selectById(index.getOrgId());
            if (org != null) {
                vo.setOrgName(org.getName());
            }
        }

        // 关联小组信息
        if (index.getGroupId() != null) {
            IndexGroup group = indexGroupMapper.selectById(index.getGroupId());
            if (group != null) {
                vo.setGroupName(group.getName());
            }
        }

        // 关联元数据
        if (index.getFileId() != null) {
            // Metadata is taken for the file with no deletion filter, while tag links are limited
            // to rows whose deleted flag equals 0; both lists may be empty, but they are set
            // whenever fileId is present.
            LambdaQueryWrapper<FilesMeta> metaWrapper = new LambdaQueryWrapper<>();
            metaWrapper.eq(FilesMeta::getFileId, index.getFileId());
            List<FilesMeta> metaList = filesMetaMapper.selectList(metaWrapper);
            vo.setMetaList(metaList);

            // 关联标签
            LambdaQueryWrapper<FilesTagRelation> tagWrapper = new LambdaQueryWrapper<>();
            tagWrapper.eq(FilesTagRelation::getFileId, index.getFileId())
                    .eq(FilesTagRelation::getDeleted, 0);
            List<FilesTagRelation> tagList = filesTagRelationMapper.selectList(tagWrapper);
            vo.setTagList(tagList);
        }

        return vo;
    }

    /**
     * 更新同步状态
     *
     * @param indexId    索引ID
     * @param syncStatus 同步状态
     */
    @Override
    public void updateSyncStatus(Long indexId, String syncStatus) {
        // Also stamps syncTime with the current time on every call, while updateTime is left
        // untouched; an id that matches no row updates nothing and raises no error.
        lambdaUpdate()
                .eq(FilesIndex::getId, indexId)
                .set(FilesIndex::getSyncStatus, syncStatus)
                .set(FilesIndex::getSyncTime, LocalDateTime.now())
                .update();
    }

    /**
     * 更新状态
     *
     * @param indexId 索引ID
     * @param status  状态
     */
    @Override
    public void updateStatus(Long indexId, String status) {
        // Writes only the status column; neither updateTime nor syncTime changes.
        lambdaUpdate()
                .eq(FilesIndex::getId, indexId)
                .set(FilesIndex::getStatus, status)
                .update();
    }

    /**
     * 按所有者查询文档列表
     *
     * @param ownerId 所有者ID
     * @return 匹配的文档索引列表
     */
    @Override
    public List<FilesIndex> listByOwner(Long ownerId) {
        // Results are ordered newest first by createTime, with no paging.
        return lambdaQuery()
                .eq(FilesIndex::getOwnerId, ownerId)
                .orderByDesc(FilesIndex::getCreateTime)
                .list();
    }

    /**
     * 按机构+分类查询文档列表
     *
     * @param orgId      机构ID（可空）
     * @param groupId    小组ID（可空）
     * @param category   文档分类（可空）
     * @return 匹配的文档索引列表
     */
    @Override
    public List<FilesIndex> listByOrgAndCategory(Long orgId, Long groupId, String category) {
        // Each filter applies only when its argument is present, and category must also be
        // non-blank; with all three null, the query returns every index row, newest first.
        return lambdaQuery()
                .eq(orgId != null, FilesIndex::getOrgId, orgId)
                .eq(groupId != null, FilesIndex::getGroupId, groupId)
                .eq(StrUtil.isNotBlank(category), FilesIndex::getDocCategory, category)
                .orderByDesc(FilesIndex::getCreateTime)
                .list();
    }

    /**
     * 查询科室下已发布的文档列表
     *
     * @param deptCode    科室编码
     * @param docCategory 文档分类（可空）
     * @param page        页码
     * @param size        每页大小
     * @return 已发布的文档列表
     */
    @Override
    public List<FilesIndex> listByDeptCode(String deptCode, String docCategory, Integer page, Integer size) {
        // Missing or non-positive paging values fall back to page 1 and size 20; for example,
        // page=0 with size=null becomes page 1 with 20 rows.
        int pageNum = (page != null && page > 0) ? page : 1;
        int pageSize = (size != null && size > 0) ? size : 20;

        LambdaQueryWrapper<FilesIndex> wrapper = new LambdaQueryWrapper<>();
        // Department and category filters are optional, but the PUBLISHED status filter always
        // applies.
        wrapper.eq(StrUtil.isNotBlank(deptCode), FilesIndex::getDeptCode, deptCode)
               .eq(StrUtil.isNotBlank(docCategory), FilesIndex::getDocCategory, docCategory)
               .eq(FilesIndex::getStatus, "PUBLISHED")
               .orderByDesc(FilesIndex::getCreateTime);

        // Only the current page's records are returned; the total count held in the Page result is
        // dropped.
        Page<FilesIndex> pageResult = page(new Page<>(pageNum, pageSize), wrapper);
        return pageResult.getRecords();
    }

    /**
     * 查询用户的机构ID列表
     *
     * @param ownerId 所有者ID
     * @return 该用户拥有的所有机构ID列表（去重）
     */
    @Override
    public List<Long> listOrgIdsByOwner(Long ownerId) {
        // A null owner returns an empty list without querying.
        if (ownerId == null) {
            return Collections.emptyList();
        }
        // Only the orgId column is selected, and null org ids are excluded in SQL; duplicates are
        // removed in memory, keeping the order in which ids first appear in the query result.
        return lambdaQuery()
                .eq(FilesIndex::getOwnerId, ownerId)
                .isNotNull(FilesIndex::getOrgId)
                .select(FilesIndex::getOrgId)
                .list()
                .stream()
                .map(FilesIndex::getOrgId)
                .distinct()
                .collect(Collectors.toList());
    }

    /**
     * Returns true when the mapper's count for this user and file is above zero; the mapper takes
     * userId first and fileId second.
     */
    @Override
    public boolean checkFileOwnerByUserId(Long fileId, String userId) {
        int findCount = baseMapper.findFilesIndexCountByUserIdOrDocId(userId, fileId);
        return findCount > 0;
    }
}
