package com.weldanex.index.service;

import com.baomidou.mybatisplus.extension.service.IService;
import com.weldanex.index.dto.DocDetailVO;
import com.weldanex.index.entity.FilesIndex;

import java.util.List;

/**
 * 文档元数据索引服务接口。
 * 提供档案 CRUD、科室列表查询、多维度查询等功能。
 */
public interface FilesIndexService extends IService<FilesIndex> {

    /**
     * 创建档案索引记录。
     *
     * @param fileId      文件 ID
     * @param ownerId     所有者 ID
     * @param orgId       组织 ID
     * @param groupId     分组 ID
     * @param creatorId   创建人 ID
     * @param docTitle    文档标题
     * @param docCategory 文档分类
     * @param visibility  可见性
     * @param deptCode    科室编码
     * @return 档案记录
     */
    FilesIndex createIndex(Long fileId, Long ownerId, Long orgId, Long groupId,
                           Long creatorId, String docTitle, String docCategory,
                           String visibility, String deptCode);

    /**
     * 获取文档详情信息。
     *
     * @param indexId 索引 ID
     * @return 文档详情
     */
    DocDetailVO getDocDetail(Long indexId);

    /**
     * 更新同步状态。
     *
     * @param indexId    索引 ID
     * @param syncStatus 同步状态
     */
    void updateSyncStatus(Long indexId, String syncStatus);

    /**
     * 更新档案状态。
     *
     * @param indexId 索引 ID
     * @param status  状态
     */
    void updateStatus(Long indexId, String status);

    /**
     * 根据所有者 ID 查询档案列表。
     *
     * @param ownerId 所有者 ID
     * @return 档案列表
     */
    List<FilesIndex> listByOwner(Long ownerId);

    /**
     * 根据组织 ID、分组 ID 和文档分类查询档案列表。
     *
     * @param orgId       组织 ID
     * @param groupId     分组 ID
     * @param docCategory 文档分类
     * @return 档案列表
     */
    List<FilesIndex> listByOrgAndCategory(Long orgId, Long groupId, String docCategory);

    /**
     * 根据科室编码查询档案列表。
     *
     * @param deptCode    科室编码
     * @param docCategory 文档分类
     * @param page        页码（从 1 开始）
     * @param size        每页条数
     * @return 档案列表
     */
    List<FilesIndex> listByDeptCode(String deptCode, String docCategory, Integer page, Integer size);

    /**
     * 根据所有者 ID 查询有权限的组织 ID 列表。
     *
     * @param ownerId 所有者 ID
     * @return 组织 ID 列表
     */
    List<Long> listOrgIdsByOwner(Long ownerId);

    /**
     * 校验文件是否属于当前用户（根据用户字符串 ID）。
     *
     * @param fileId 文件信息 ID
     * @param userId 用户ID（用户字符串 ID）
     * @return 是否属于当前用户
     */
    boolean checkFileOwnerByUserId(Long fileId, String userId);
}
