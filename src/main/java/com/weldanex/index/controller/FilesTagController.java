/*
 * Exposes file-tag management over HTTP: create, paged query, distinct categories, listing by
 * category, detail, update, delete, tree view, children of a parent and move. Every handler passes
 * its input straight to FilesTagsService and wraps what comes back in Result.success, so every
 * business rule beyond the request DTO constraints lives in that service. The two parent-based
 * handlers first map a parentId of 0 to null, so the service sees a single value for the root
 * level.
 */
package com.weldanex.index.controller;

import com.weldanex.common.dto.PageResult;
import com.weldanex.common.result.Result;
import com.weldanex.index.dto.FilesTagCreateRequest;
import com.weldanex.index.dto.FilesTagQueryRequest;
import com.weldanex.index.dto.FilesTagVO;
import com.weldanex.index.service.FilesTagsService;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.tags.Tag;

import jakarta.validation.Valid;

import java.util.List;

import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * 文件标签控制器
 */
@RestController
@RequestMapping("/document/files-tag")
@Tag(name = "文件标签管理", description = "文件标签的增删改查接口")
public class FilesTagController {

    /**
     * Single collaborator, set once through the constructor and used by every handler.
     */
    private final FilesTagsService filesTagsService;

    public FilesTagController(FilesTagsService filesTagsService) {
        this.filesTagsService = filesTagsService;
    }

    /**
     * 创建标签
     */
    @PostMapping
    @Operation(summary = "创建标签", description = "创建新的文件标签，标签编码必须唯一")
    public Result<FilesTagVO> createTag(@Valid @RequestBody FilesTagCreateRequest request) {
        // @Valid makes Spring check the body against the DTO's constraints before this line runs,
        // so an invalid body never reaches the service.
        FilesTagVO tag = filesTagsService.createTag(request);
        return Result.success(tag);
    }

    /**
     * 分页查询标签列表。
     * <p>pageNum/pageSize 与关键词：{@link FilesTagQueryRequest}</p>
     */
    @GetMapping("/query")
    @Operation(summary = "分页查询标签列表", description = "tagCode、tagName 模糊；tagCategory、isSystem 精确；分页参数见 FilesTagQueryRequest")
    public Result<PageResult<FilesTagVO>> queryTags(FilesTagQueryRequest request) {
        // With no @RequestBody, the request object is bound from query parameters such as pageNum
        // and pageSize.
        PageResult<FilesTagVO> result = filesTagsService.queryTags(request);
        return Result.success(result);
    }

    /**
     * 去重查询标签分类（files_tags.tag_category）。
     */
    @GetMapping("/tag-categories")
    @Operation(
            summary = "去重查询标签分类",
            description = "返回 files_tags 表中未删除、非空的 tag_category 去重列表，按字典序。示例：GET /document/files-tag/tag-categories"
    )
    public Result<List<String>> listDistinctTagCategories() {
        List<String> categories = filesTagsService.listDistinctTagCategories();
        return Result.success(categories);
    }

    /**
     * 根据分类查询标签列表
     */
    @GetMapping("/list-by-category")
    @Operation(summary = "根据分类查询标签列表", description = "根据标签分类查询所有标签")
    public Result<List<FilesTagVO>> listByCategory(@RequestParam(required = false) String tagCategory) {
        // tagCategory is optional; when it is absent the service receives null and decides what
        // that means.
        List<FilesTagVO> tagVOs = filesTagsService.listByCategory(tagCategory);
        return Result.success(tagVOs);
    }

    /**
     * 根据ID查询标签详情。
     * <p>GET /document/files-tag/{id} ；不存在时 data 为 null。</p>
     */
    @GetMapping("/{id}")
    @Operation(summary = "查询标签详情", description = "根据标签ID查询标签详情")
    public Result<FilesTagVO> getTag(@PathVariable("id") Long id) {
        FilesTagVO tag = filesTagsService.getTagById(id);
        // Both branches give a success result, so an unknown id comes back as success with null
        // data rather than as an error code.
        return tag != null ? Result.success(tag) : Result.success(null);
    }

    /**
     * 更新标签。
     * <p>PUT /document/files-tag/{id}</p>
     */
    @PutMapping("/{id}")
    @Operation(summary = "更新标签", description = "根据标签ID更新标签信息")
    public Result<FilesTagVO> updateTag(
            @PathVariable("id") Long id,
            @Valid @RequestBody FilesTagCreateRequest request) {
        // Updates reuse the create DTO, so the same field constraints apply to both operations.
        FilesTagVO tag = filesTagsService.updateTag(id, request);
        return Result.success(tag);
    }

    /**
     * 删除标签。
     * <p>DELETE /document/files-tag/{id}；系统标签不可删。</p>
     */
    @DeleteMapping("/{id}")
    @Operation(summary = "删除标签", description = "根据标签ID删除标签，系统标签不允许删除")
    public Result<Void> deleteTag(@PathVariable("id") Long id) {
        // The handler adds no system-tag check of its own; whether such a tag is refused is
        // decided inside deleteTag, and success is returned only if that call completes.
        filesTagsService.deleteTag(id);
        return Result.success();
    }

    /**
     * 查询标签树（树形结构）
     */
    @GetMapping("/tree")
    @Operation(summary = "查询标签树结构", description = "返回树形结构的标签列表，支持按分类筛选")
    public Result<List<FilesTagVO>> listTagTree(@RequestParam(required = false) String tagCategory) {
        List<FilesTagVO> tagTree = filesTagsService.listTagTree(tagCategory);
        return Result.success(tagTree);
    }

    /**
     * 根据父级ID查询子标签列表
     */
    @GetMapping("/children/{parentId}")
    @Operation(summary = "查询子标签列表", description = "根据父级ID查询子标签列表，parentId为0或null时查询根级标签")
    public Result<List<FilesTagVO>> listChildrenByParentId(@PathVariable(required = false) Long parentId) {
        // 0 and null both mean the root level: GET /document/files-tag/children/0 reaches the
        // service as listChildrenByParentId(null).
        if (parentId != null && parentId == 0) {
            parentId = null;
        }
        List<FilesTagVO> children = filesTagsService.listChildrenByParentId(parentId);
        return Result.success(children);
    }

    /**
     * 移动标签到新的父级下
     */
    @PutMapping("/{id}/move")
    @Operation(summary = "移动标签", description = "将标签移动到新的父级下，parentId传null或0表示移动到根级")
    public Result<FilesTagVO> moveTag(
            @PathVariable("id") Long id,
            @RequestParam(required = false) Long parentId) {
        // Same root normalisation as for children: ?parentId=0 and an omitted parentId both become
        // null, which means a move to the root level.
        if (parentId != null && parentId == 0) {
            parentId = null;
        }
        FilesTagVO tag = filesTagsService.moveTag(id, parentId);
        return Result.success(tag);
    }
}
