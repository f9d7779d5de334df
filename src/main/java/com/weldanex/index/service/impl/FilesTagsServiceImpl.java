/*
 * Manages a tree of file tags stored through MyBatis-Plus, where each tag row carries its parent
 * id, a depth counted from 0 at the roots, and a full path built from ids such as /3/7/12.
 * createTag and moveTag derive depth and path from the parent row, and moveTag then rewrites the
 * descendants through updateChildrenPath so the stored paths follow the parent links. Reads return
 * flat lists or pages, or assemble a nested tree in memory from a single query through buildTree
 * and setChildren. Failures are reported as BizException, while getTagById returns null for an
 * unknown id.
 */
package com.weldanex.index.service.impl;

import cn.hutool.core.util.StrUtil;

import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.baomidou.mybatisplus.extension.plugins.pagination.Page;
import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;
import com.weldanex.common.dto.PageResult;
import com.weldanex.common.result.BizException;
import com.weldanex.common.result.ErrorCode;
import com.weldanex.index.dto.FilesTagCreateRequest;
import com.weldanex.index.dto.FilesTagQueryRequest;
import com.weldanex.index.dto.FilesTagVO;
import com.weldanex.index.entity.FilesTag;
import com.weldanex.index.mapper.FilesTagMapper;
import com.weldanex.index.service.FilesTagsService;

import java.time.LocalDateTime;
import java.util.List;
import java.util.stream.Collectors;

import org.springframework.stereotype.Service;

@Service
public class FilesTagsServiceImpl extends ServiceImpl<FilesTagMapper, FilesTag> implements FilesTagsService {

    @Override
    public FilesTagVO createTag(FilesTagCreateRequest request) {
        LambdaQueryWrapper<FilesTag> wrapper = new LambdaQueryWrapper<>();
        wrapper.eq(FilesTag::getTagCode, request.getTagCode());
        if (count(wrapper) > 0) {
            throw new BizException(ErrorCode.PARAM_MISSING, "标签编码已存在: " + request.getTagCode());
        }

        FilesTag tag = new FilesTag();
        tag.setTagCode(request.getTagCode());
        tag.setTagName(request.getTagName());
        tag.setTagColor(request.getTagColor());
        tag.setTagCategory(request.getTagCategory());
        tag.setDescription(request.getDescription());
        tag.setIsSystem(request.getIsSystem());

        // 设置层级关系
        Long parentId = request.getTagParentId();
        if (parentId != null) {
            // The parent must exist, because its depth and path are the base for the new tag's
            // depth and path.
            FilesTag parentTag = getById(parentId);
            if (parentTag == null) {
                throw new BizException(ErrorCode.PARAM_MISSING, "父级标签不存在: " + parentId);
            }
            tag.setTagParentId(parentId);
            tag.setTagDepth(parentTag.getTagDepth() + 1);
            // This code-based path is provisional; only its prefix up to the last slash survives
            // the rewrite after save.
            tag.setTagFullPath(parentTag.getTagFullPath() + "/" + tag.getTagCode());
        } else {
            tag.setTagParentId(null);
            tag.setTagDepth(0);
            tag.setTagFullPath("/" + tag.getTagCode());
        }

        // 手动设置 createTime 和 updateTime
        LocalDateTime now = LocalDateTime.now();
        tag.setCreateTime(now);
        tag.setUpdateTime(now);

        // 先保存获取ID
        save(tag);
        // 更新全路径ID部分
        tag.setTagFullPath((parentId != null ? tag.getTagFullPath().substring(0, tag.getTagFullPath().lastIndexOf("/")) : "") + "/" + tag.getId());
        updateById(tag);

        return FilesTagVO.fromEntity(tag);
    }

    @Override
    public FilesTagVO updateTag(Long id, FilesTagCreateRequest request) {
        FilesTag tag = getById(id);
        if (tag == null) {
            throw new BizException(ErrorCode.PARAM_MISSING, "标签不存在: " + id);
        }

        if (!tag.getTagCode().equals(request.getTagCode())) {
            LambdaQueryWrapper<FilesTag> wrapper = new LambdaQueryWrapper<>();
            wrapper.eq(FilesTag::getTagCode, request.getTagCode());
            if (count(wrapper) > 0) {
                throw new BizException(ErrorCode.PARAM_MISSING, "标签编码已存在: " + request.getTagCode());
            }
        }

        tag.setTagCode(request.getTagCode());
        tag.setTagName(request.getTagName());
        tag.setTagColor(request.getTagColor());
        tag.setTagCategory(request.getTagCategory());
        tag.setDescription(request.getDescription());
        tag.setIsSystem(request.getIsSystem());
        tag.setUpdateTime(LocalDateTime.now());

        updateById(tag);
        return FilesTagVO.fromEntity(tag);
    }

    @Override
    public void deleteTag(Long id) {
        FilesTag tag = getById(id);
        if (tag == null) {
            throw new BizException(ErrorCode.PARAM_MISSING, "标签不存在: " + id);
        }

        // 系统标签不可删除
        if (Boolean.TRUE.equals(tag.getIsSystem())) {
            throw new BizException(ErrorCode.PARAM_MISSING, "系统标签不允许删除");
        }

        // 检查是否存在子标签
        LambdaQueryWrapper<FilesTag> childrenWrapper = new LambdaQueryWrapper<>();
        childrenWrapper.eq(FilesTag::getTagParentId, id);
        if (count(childrenWrapper) > 0) {
            throw new BizException(ErrorCode.PARAM_MISSING, "该标签下存在子标签，请先删除子标签");
        }

        // 安全地逻辑删除标签，使用乐观条件：id = ? AND deleted = 0
        boolean ok = lambdaUpdate()
                .eq(FilesTag::getId, id)
                .eq(FilesTag::getDeleted, 0)
                .set(FilesTag::getDeleted, 1)
                .set(FilesTag::getUpdateTime, LocalDateTime.now())
                .update();
        // The update matches only a row whose deleted flag is still 0, so it returns false when
        // the tag was already marked deleted between the read above and this write.
        if (!ok) {
            throw new BizException(ErrorCode.PARAM_MISSING, "删除失败，标签可能不存在或已被删除: " + id);
        }
    }

    @Override
    public FilesTagVO getTagById(Long id) {
        FilesTag tag = getById(id);
        if (tag == null) {
            return null;
        }
        return FilesTagVO.fromEntity(tag);
    }

    @Override
    public PageResult<FilesTagVO> queryTags(FilesTagQueryRequest request) {
        LambdaQueryWrapper<FilesTag> wrapper = new LambdaQueryWrapper<>();
        wrapper
                .like(StrUtil.isNotBlank(request.getTagCode()), FilesTag::getTagCode, request.getTagCode())
                .like(StrUtil.isNotBlank(request.getTagName()), FilesTag::getTagName, request.getTagName())
                .eq(StrUtil.isNotBlank(request.getTagCategory()), FilesTag::getTagCategory, request.getTagCategory())
                .eq(request.getIsSystem() != null, FilesTag::getIsSystem, request.getIsSystem())
                .orderByDesc(FilesTag::getCreateTime);

        Page<FilesTag> page = page(new Page<>(request.getPage(), request.getPageSize()), wrapper);
        List<FilesTagVO> records = page.getRecords().stream()
                .map(FilesTagVO::fromEntity)
                .collect(Collectors.toList());

        return PageResult.of(page.getTotal(), request.getPage(), request.getPageSize(), records);
    }

    @Override
    public List<FilesTagVO> listByCategory(String tagCategory) {
        LambdaQueryWrapper<FilesTag> wrapper = new LambdaQueryWrapper<>();
        wrapper.eq(StrUtil.isNotBlank(tagCategory), FilesTag::getTagCategory, tagCategory)
               .orderByDesc(FilesTag::getCreateTime);

        List<FilesTag> list = list(wrapper);
        return list.stream().map(FilesTagVO::fromEntity).collect(Collectors.toList());
    }

    @Override
    public List<String> listDistinctTagCategories() {
        // Delegates to a custom mapper query that returns the distinct category values.
        return baseMapper.selectDistinctTagCategories();
    }

    @Override
    public List<FilesTagVO> listTagTree(String tagCategory) {
        LambdaQueryWrapper<FilesTag> wrapper = new LambdaQueryWrapper<>();
        wrapper.eq(StrUtil.isNotBlank(tagCategory), FilesTag::getTagCategory, tagCategory)
               .orderByAsc(FilesTag::getTagDepth)
               .orderByDesc(FilesTag::getCreateTime);

        List<FilesTag> allTags = list(wrapper);
        List<FilesTagVO> voList = allTags.stream()
                .map(FilesTagVO::fromEntity)
                .collect(Collectors.toList());

        return buildTree(voList);
    }

    /**
     * 构建树形结构
     */
    private List<FilesTagVO> buildTree(List<FilesTagVO> voList) {
        // Only tags with no parent become roots; every other node reaches the result only by being
        // attached below a root through setChildren.
        List<FilesTagVO> rootNodes = voList.stream()
                .filter(vo -> vo.getTagParentId() == null)
                .collect(Collectors.toList());

        for (FilesTagVO root : rootNodes) {
            setChildren(root, voList);
        }
        return rootNodes;
    }

    /**
     * Scans the whole list once for each node, so building the tree takes one pass over all nodes
     * per node.
     */
    private void setChildren(FilesTagVO parent, List<FilesTagVO> allNodes) {
        // setChildren recurses, so every level below a root is nested in the result.
        List<FilesTagVO> children = allNodes.stream()
                .filter(vo -> parent.getId().equals(vo.getTagParentId()))
                .collect(Collectors.toList());
        parent.setChildren(children);
        children.forEach(child -> setChildren(child, allNodes));
    }

    @Override
    public List<FilesTagVO> listChildrenByParentId(Long parentId) {
        LambdaQueryWrapper<FilesTag> wrapper = new LambdaQueryWrapper<>();
        // A null parentId selects the root tags (tag_parent_id IS NULL).
        wrapper.eq(parentId != null, FilesTag::getTagParentId, parentId)
               .isNull(parentId == null, FilesTag::getTagParentId)
               .orderByDesc(FilesTag::getCreateTime);

        List<FilesTag> list = list(wrapper);
        return list.stream().map(FilesTagVO::fromEntity).collect(Collectors.toList());
    }

    @Override
    public FilesTagVO moveTag(Long id, Long parentId) {
        FilesTag tag = getById(id);
        if (tag == null) {
            throw new BizException(ErrorCode.PARAM_MISSING, "标签不存在: " + id);
        }

        // 不能将标签移动到自己下方
        if (id.equals(parentId)) {
            throw new BizException(ErrorCode.PARAM_MISSING, "不能将标签移动到自己下方");
        }

        // 检查是否移动到自己的子孙节点下方
        if (parentId != null) {
            FilesTag parentTag = getById(parentId);
            if (parentTag == null) {
                throw new BizException(ErrorCode.PARAM_MISSING, "父级标签不存在: " + parentId);
            }
            // 检查是否是子孙节点
            if (isDescendant(id, parentId)) {
                throw new BizException(ErrorCode.PARAM_MISSING, "不能将标签移动到自己的子节点下方");
            }
        }

        // 更新 parentId 和路径
        tag.setTagParentId(parentId);
        if (parentId != null) {
            FilesTag parentTag = getById(parentId);
            tag.setTagDepth(parentTag.getTagDepth() + 1);
            // For example, a parent with path /3 and depth 0 gives tag 9 depth 1 and path /3/9.
            tag.setTagFullPath(parentTag.getTagFullPath() + "/" + id);
        } else {
            tag.setTagDepth(0);
            tag.setTagFullPath("/" + id);
        }
        tag.setUpdateTime(LocalDateTime.now());

        // The descendants are rewritten next from the path and depth just set on this tag, which
        // are passed as arguments rather than read back.
        updateById(tag);

        // 递归更新所有子孙节点的路径和深度
        updateChildrenPath(id, tag.getTagFullPath(), tag.getTagDepth());

        return FilesTagVO.fromEntity(tag);
    }

    /**
     * 判断targetId是否是sourceId的子孙节点
     */
    private boolean isDescendant(Long sourceId, Long targetId) {
        FilesTag target = getById(targetId);
        if (target == null || target.getTagParentId() == null) {
            return false;
        }
        if (sourceId.equals(target.getTagParentId())) {
            return true;
        }
        return isDescendant(sourceId, target.getTagParentId());
    }

    /**
     * 递归更新子孙节点的路径
     */
    private void updateChildrenPath(Long parentId, String parentPath, int parentDepth) {
        LambdaQueryWrapper<FilesTag> wrapper = new LambdaQueryWrapper<>();
        wrapper.eq(FilesTag::getTagParentId, parentId);
        List<FilesTag> children = list(wrapper);

        for (FilesTag child : children) {
            child.setTagDepth(parentDepth + 1);
            child.setTagFullPath(parentPath + "/" + child.getId());
            child.setUpdateTime(LocalDateTime.now());
            updateById(child);
            // 递归更新子孙
            updateChildrenPath(child.getId(), child.getTagFullPath(), child.getTagDepth());
        }
    }
}
