/*
 * Links files to tags through FilesTagRelation rows that carry a deleted flag, where 0 marks a
 * live link and 1 a removed one. Adding checks that the tag exists and copies its code, name and
 * category into the new row; removing never deletes rows but flips deleted from 0 to 1, and every
 * existence check and read filters on deleted = 0. Reads load each row's tag again through
 * FilesTagsService and pass both to convertToVO, which takes the identity fields from the row and
 * only colour, depth and full path from the tag. Batch operations report counts in result objects
 * instead of failing per item.
 */
package com.weldanex.index.controller;

import com.weldanex.common.result.ErrorCode;
import com.weldanex.common.result.Result;
import com.weldanex.index.dto.BatchAddTagResultVO;
import com.weldanex.index.dto.BatchRemoveTagResultVO;
import com.weldanex.index.dto.FileTagBatchRequest;
import com.weldanex.index.dto.FileTagQueryRequest;
import com.weldanex.index.dto.FileTagRelationVO;
import com.weldanex.index.entity.FilesTag;
import com.weldanex.index.entity.FilesTagRelation;
import com.weldanex.index.service.FilesTagRelationService;
import com.weldanex.index.service.FilesTagsService;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.tags.Tag;

import jakarta.validation.Valid;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * 文件标签关联控制器
 */
@RestController
@RequestMapping("/file-tag-relation")
@Tag(name = "文件标签关联管理", description = "文件与标签的关联管理接口")
public class FilesTagRelationController {

    /**
     * Used for the relation rows, mostly through its lambdaQuery and lambdaUpdate builders.
     */
    private final FilesTagRelationService filesTagRelationService;
    /**
     * Used only to look up FilesTag rows by id, singly or as a list.
     */
    private final FilesTagsService filesTagsService;

    public FilesTagRelationController(FilesTagRelationService filesTagRelationService,
                                      FilesTagsService filesTagsService) {
        this.filesTagRelationService = filesTagRelationService;
        this.filesTagsService = filesTagsService;
    }

    /**
     * 为文件添加标签
     */
    @PostMapping("/add")
    @Operation(summary = "为文件添加标签", description = "为指定文件添加单个标签")
    public Result<FileTagRelationVO> addTagToFile(@Valid @RequestBody FileTagQueryRequest request) {
        // 验证标签是否存在
        FilesTag tag = filesTagsService.getById(request.getTagId());
        // An unknown tag id is rejected with PARAM_ERROR and the id in the message; nothing is
        // written.
        if (tag == null) {
            return Result.error(ErrorCode.PARAM_ERROR.getCode(), "标签不存在: " + request.getTagId());
        }

        // 检查关联是否已存在
        boolean exists = filesTagRelationService.lambdaQuery()
                .eq(FilesTagRelation::getFileId, request.getFileId())
                .eq(FilesTagRelation::getTagId, request.getTagId())
                .eq(FilesTagRelation::getDeleted, 0)
                .exists();
        // Only live rows count as a duplicate: a link removed earlier (deleted = 1) does not block
        // re-adding, and a fresh row is inserted rather than the old one revived.
        if (exists) {
            return Result.error(ErrorCode.PARAM_ERROR.getCode(), "该文件已存在此标签");
        }

        // 创建关联
        FilesTagRelation relation = new FilesTagRelation();
        // Tag code, name and category are copied from the tag as read now; later reads show these
        // copies from the row, not the tag's current values.
        relation.setFileId(request.getFileId());
        relation.setTagId(tag.getId());
        relation.setTagCode(tag.getTagCode());
        relation.setTagName(tag.getTagName());
        relation.setTagCategory(tag.getTagCategory());
        // Set by hand here; both list endpoints order links by this time, newest first.
        relation.setCreateTime(LocalDateTime.now());

        filesTagRelationService.save(relation);

        // The tag loaded above supplies colour, depth and full path for the response.
        return Result.success(convertToVO(relation, tag));
    }

    /**
     * 批量为文件添加标签
     */
    @PostMapping("/batch-add")
    @Operation(summary = "批量为文件添加标签", description = "支持单文件批量标签或批量文件批量标签")
    public Result<BatchAddTagResultVO> batchAddTagsToFile(
            @Valid @RequestBody FileTagBatchRequest request) {

        // 获取文件ID列表
        List<Long> fileIds = request.getAllFileIds();
        List<Long> tagIds = request.getTagIds();

        // An empty file list or a null or empty tag list is rejected before any query runs.
        if (fileIds.isEmpty()) {
            return Result.error(ErrorCode.PARAM_ERROR.getCode(), "文件ID不能为空");
        }
        if (tagIds == null || tagIds.isEmpty()) {
            return Result.error(ErrorCode.PARAM_ERROR.getCode(), "标签ID列表不能为空");
        }

        // 验证标签是否存在
        List<FilesTag> allTags = filesTagsService.listByIds(tagIds);
        // listByIds returns only tags that exist, so missing ids are dropped rather than failing
        // the call; the request fails only when none exist. Example: tagIds [1, 2, 3] with tags 1
        // and 3 present gives foundTagIds [1, 3] and notFoundTagIds [2], and the later work uses
        // only 1 and 3.
        if (allTags.isEmpty()) {
            return Result.error(ErrorCode.PARAM_ERROR.getCode(), "所有标签都不存在");
        }

        // 获取存在的标签ID列表
        List<Long> foundTagIds = allTags.stream().map(FilesTag::getId).collect(Collectors.toList());
        // 获取不存在的标签ID列表
        List<Long> notFoundTagIds = tagIds.stream()
                .filter(id -> !foundTagIds.contains(id))
                .collect(Collectors.toList());

        // 查询已存在的关联
        List<FilesTagRelation> existingRelations = filesTagRelationService.lambdaQuery()
                .in(FilesTagRelation::getFileId, fileIds)
                .in(FilesTagRelation::getTagId, foundTagIds)
                .eq(FilesTagRelation::getDeleted, 0)
                .list();

        // 构建已存在的关联集合
        Set<String> existingPairs = existingRelations.stream()
                .map(r -> r.getFileId() + "-" + r.getTagId())
                .collect(Collectors.toSet());

        // 批量创建关联
        LocalDateTime now = LocalDateTime.now();
        // Existing live links were fetched in one query for all files and found tags and keyed as
        // "fileId-tagId", so file 7 with tag 3 gives "7-3"; the dash keeps pairs such as 1 and 23
        // apart from 12 and 3.
        List<FilesTagRelation> relationsToSave = new ArrayList<>();
        // Each file and tag pair lands in exactly one of relationsToSave or skipCount, so added
        // plus skipped equals file ids times found tags.
        int skipCount = 0;

        // Cartesian product over the files and the tags that exist: 2 files and 2 found tags give
        // 4 pairs, and if "7-3" is already live, 1 is skipped and 3 are queued.
        for (Long fileId : fileIds) {
            for (FilesTag tag : allTags) {
                String pair = fileId + "-" + tag.getId();
                if (existingPairs.contains(pair)) {
                    skipCount++;
                } else {
                    FilesTagRelation relation = new FilesTagRelation();
                    relation.setFileId(fileId);
                    relation.setTagId(tag.getId());
                    relation.setTagCode(tag.getTagCode());
                    relation.setTagName(tag.getTagName());
                    relation.setTagCategory(tag.getTagCategory());
                    // All rows of one batch share the single timestamp taken before the loop.
                    relation.setCreateTime(now);
                    relationsToSave.add(relation);
                }
            }
        }

        // saveBatch runs only when something is new, so a request whose pairs all exist writes
        // nothing and still succeeds.
        if (!relationsToSave.isEmpty()) {
            filesTagRelationService.saveBatch(relationsToSave);
        }

        // 构建返回结果
        BatchAddTagResultVO result = new BatchAddTagResultVO();
        result.setTotalFiles(fileIds.size());
        // totalTags counts the tags found, not the ids requested; the missing ones are listed
        // separately in notFoundTagIds.
        result.setTotalTags(allTags.size());
        result.setAddedCount(relationsToSave.size());
        result.setSkippedCount(skipCount);
        result.setNotFoundTagIds(notFoundTagIds);

        return Result.success(result);
    }

    /**
     * 为文件移除标签
     */
    @PostMapping("/remove")
    @Operation(summary = "移除文件标签", description = "移除指定文件的单个标签")
    public Result<Void> removeTagFromFile(@Valid @RequestBody FileTagQueryRequest request) {
        // Removal is a logical delete matching only a live row; update returns false when no row
        // changed, meaning the file never had this tag or it was already removed.
        boolean removed = filesTagRelationService.lambdaUpdate()
                .eq(FilesTagRelation::getFileId, request.getFileId())
                .eq(FilesTagRelation::getTagId, request.getTagId())
                .eq(FilesTagRelation::getDeleted, 0)
                .set(FilesTagRelation::getDeleted, 1)
                .update();

        if (!removed) {
            return Result.error(ErrorCode.PARAM_ERROR.getCode(), "标签关联不存在");
        }

        return Result.success();
    }

    /**
     * 批量移除文件标签
     */
    @PostMapping("/batch-remove")
    @Operation(summary = "批量移除文件标签", description = "支持单文件或批量文件移除标签")
    public Result<BatchRemoveTagResultVO> batchRemoveTagsFromFile(
            @Valid @RequestBody FileTagBatchRequest request) {

        // 获取文件ID列表
        List<Long> fileIds = request.getAllFileIds();
        List<Long> tagIds = request.getTagIds();

        // Same emptiness checks as batch-add; tag ids are not checked for existence here, and
        // unknown ones simply match no rows.
        if (fileIds.isEmpty()) {
            return Result.error(ErrorCode.PARAM_ERROR.getCode(), "文件ID不能为空");
        }
        if (tagIds == null || tagIds.isEmpty()) {
            return Result.error(ErrorCode.PARAM_ERROR.getCode(), "标签ID列表不能为空");
        }

        // 逻辑删除关联
        boolean updated = filesTagRelationService.lambdaUpdate()
                .in(FilesTagRelation::getFileId, fileIds)
                .in(FilesTagRelation::getTagId, tagIds)
                .eq(FilesTagRelation::getDeleted, 0)
                .set(FilesTagRelation::getDeleted, 1)
                .update();

        // success only tells whether at least one row changed, and the totals echo the request
        // sizes, not the number of links removed.
        BatchRemoveTagResultVO result = new BatchRemoveTagResultVO();
        result.setSuccess(updated);
        result.setTotalFiles(fileIds.size());
        result.setTotalTags(tagIds.size());

        return Result.success(result);
    }

    /**
     * 清空文件标签
     */
    @DeleteMapping("/clear/{fileId}")
    @Operation(summary = "清空文件标签", description = "移除指定文件的所有标签")
    public Result<Void> clearFileTags(@PathVariable("fileId") Long fileId) {
        // The update result is ignored, so clearing a file with no live tags still returns
        // success.
        filesTagRelationService.lambdaUpdate()
                .eq(FilesTagRelation::getFileId, fileId)
                .eq(FilesTagRelation::getDeleted, 0)
                .set(FilesTagRelation::getDeleted, 1)
                .update();
        return Result.success();
    }

    /**
     * 查询文件的标签列表
     */
    @GetMapping("/list/{fileId}")
    @Operation(summary = "查询文件标签列表", description = "获取指定文件的所有标签")
    public Result<List<FileTagRelationVO>> listFileTags(@PathVariable("fileId") Long fileId) {
        // Newest links first, by the createTime set when each row was added.
        List<FilesTagRelation> relations = filesTagRelationService.lambdaQuery()
                .eq(FilesTagRelation::getFileId, fileId)
                .eq(FilesTagRelation::getDeleted, 0)
                .orderByDesc(FilesTagRelation::getCreateTime)
                .list();

        List<FileTagRelationVO> voList = relations.stream()
                .map(relation -> {
                    // One tag lookup per link; if the tag row is not found, getById gives null and
                    // convertToVO leaves colour, depth and full path empty.
                    FilesTag tag = filesTagsService.getById(relation.getTagId());
                    return convertToVO(relation, tag);
                })
                .collect(Collectors.toList());

        return Result.success(voList);
    }

    /**
     * 按分类查询文件标签
     */
    @GetMapping("/list-by-category")
    @Operation(summary = "按分类查询文件标签", description = "获取指定文件在特定分类下的标签")
    public Result<List<FileTagRelationVO>> listFileTagsByCategory(
            @RequestParam("fileId") Long fileId,
            @RequestParam("tagCategory") String tagCategory) {

        // Filters on the category copied into the relation row when the link was made, not on the
        // tag's present category.
        List<FilesTagRelation> relations = filesTagRelationService.lambdaQuery()
                .eq(FilesTagRelation::getFileId, fileId)
                .eq(FilesTagRelation::getTagCategory, tagCategory)
                .eq(FilesTagRelation::getDeleted, 0)
                .orderByDesc(FilesTagRelation::getCreateTime)
                .list();

        List<FileTagRelationVO> voList = relations.stream()
                .map(relation -> {
                    // Same per-link tag lookup as in listFileTags.
                    FilesTag tag = filesTagsService.getById(relation.getTagId());
                    return convertToVO(relation, tag);
                })
                .collect(Collectors.toList());

        return Result.success(voList);
    }

    /**
     * 检查文件是否已绑定标签
     */
    @GetMapping("/check")
    @Operation(summary = "检查文件标签", description = "检查文件是否已绑定指定标签")
    public Result<Boolean> checkFileHasTag(
            @RequestParam("fileId") Long fileId,
            @RequestParam("tagId") Long tagId) {

        // Only live links count, so a removed link reports false.
        boolean exists = filesTagRelationService.lambdaQuery()
                .eq(FilesTagRelation::getFileId, fileId)
                .eq(FilesTagRelation::getTagId, tagId)
                .eq(FilesTagRelation::getDeleted, 0)
                .exists();

        return Result.success(exists);
    }

    /**
     * 转换为VO
     */
    private FileTagRelationVO convertToVO(FilesTagRelation relation, FilesTag tag) {
        // Identity fields always come from the relation row, so the result still has code, name
        // and category when tag is null.
        FileTagRelationVO vo = new FileTagRelationVO();
        vo.setId(relation.getId());
        vo.setFileId(relation.getFileId());
        vo.setTagId(relation.getTagId());
        vo.setTagCode(relation.getTagCode());
        vo.setTagName(relation.getTagName());
        vo.setTagCategory(relation.getTagCategory());
        vo.setCreateTime(relation.getCreateTime());

        // Only these three fields need the tag; with a null tag they stay unset.
        if (tag != null) {
            vo.setTagColor(tag.getTagColor());
            vo.setTagDepth(tag.getTagDepth());
            vo.setTagFullPath(tag.getTagFullPath());
        }

        return vo;
    }
}
