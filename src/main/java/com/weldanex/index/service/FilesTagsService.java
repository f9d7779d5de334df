package com.weldanex.index.service;

import com.baomidou.mybatisplus.extension.service.IService;
import com.weldanex.common.dto.PageResult;
import com.weldanex.index.dto.FilesTagCreateRequest;
import com.weldanex.index.dto.FilesTagQueryRequest;
import com.weldanex.index.dto.FilesTagVO;
import com.weldanex.index.entity.FilesTag;

import java.util.List;

/**
 * <p>
 * 文件标签 服务接口。
 * 提供标签的增删改查、按类目查询以及标签树结构管理。
 * </p>
 */
public interface FilesTagsService extends IService<FilesTag> {

    /**
     * 创建文件标签。
     *
     * @param request 创建请求
     * @return 标签VO
     */
    FilesTagVO createTag(FilesTagCreateRequest request);

    /**
     * 更新文件标签。
     *
     * @param id      标签ID
     * @param request 更新请求
     * @return 标签VO
     */
    FilesTagVO updateTag(Long id, FilesTagCreateRequest request);

    /**
     * 删除文件标签。
     *
     * @param id 标签ID
     */
    void deleteTag(Long id);

    /**
     * 查询文件标签详情。
     *
     * @param id 标签ID
     * @return 标签VO
     */
    FilesTagVO getTagById(Long id);

    /**
     * 分页查询文件标签。
     *
     * @param request 查询请求
     * @return 分页标签VO
     */
    PageResult<FilesTagVO> queryTags(FilesTagQueryRequest request);

    /**
     * 获取指定类目下的标签列表。
     *
     * @param category 标签类目
     * @return 标签列表
     */
    List<FilesTagVO> listByCategory(String category);

    /**
     * 获取所有不重复的标签类目。
     *
     * @return 类目列表
     */
    List<String> listDistinctTagCategories();

    /**
     * 获取标签树结构。
     *
     * @param tagCategory 标签类目（可选）
     * @return 标签树列表
     */
    List<FilesTagVO> listTagTree(String tagCategory);

    /**
     * 获取下级标签列表。
     *
     * @param parentId 父标签ID
     * @return 下级标签列表
     */
    List<FilesTagVO> listChildrenByParentId(Long parentId);

    /**
     * 移动标签到新的父标签下。
     *
     * @param id          标签ID
     * @param newParentId 新父标签ID
     * @return 标签VO
     */
    FilesTagVO moveTag(Long id, Long newParentId);
}
