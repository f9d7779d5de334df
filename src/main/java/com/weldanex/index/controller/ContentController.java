/*
 * Serves read-only page content records to the frontend. One endpoint lists every page record of a
 * file, and the other fetches a single record by its own id. Both hand the lookup to
 * FilesContentService and wrap the entity directly in a Result, with no mapping to a view object.
 */
package com.weldanex.index.controller;

import com.weldanex.common.result.BizException;
import com.weldanex.common.result.ErrorCode;
import com.weldanex.common.result.Result;
import com.weldanex.index.entity.FilesContent;
import com.weldanex.index.service.FilesContentService;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.tags.Tag;

import java.util.Collections;
import java.util.List;

import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RestController;

/**
 * 页面内容查询接口
 *
 * <p>提供页面内容查询 API，为前端提供 OCR 文本、
 * 向量化状态、图片提取状态等页面级详情查询能力。
 *
 * @see com.weldanex.index.service.FilesContentService
 * @see com.weldanex.index.entity.FilesContent
 */
@RestController
@Tag(name = "页面内容", description = "文档页面内容查询(OCR文本、向量、图片)")
public class ContentController {

    private final FilesContentService filesContentService;

    public ContentController(FilesContentService filesContentService) {
        this.filesContentService = filesContentService;
    }

    /**
     * 页面内容列表
     *
     * <p>{@code GET /content/{fileId}/pages}，
     * 查询某文件的所有页面内容(含 OCR 文本、提取状态)。
     *
     * @param fileId 文件ID
     * @return 页面内容列表
     */
    @GetMapping("/content/{fileId}/pages")
    @Operation(summary = "页面内容列表", description = "查询某文件的所有页面内容(含OCR文本、提取状态)")
    public Result<List<FilesContent>> getPageContents(@PathVariable("fileId") Long fileId) {
        // When the service returns null, an empty list is put in its place. A file with no page
        // records therefore yields an empty array in the response rather than a null data field.
        List<FilesContent> contents = filesContentService.listByFileId(fileId);
        return Result.success(contents != null ? contents : Collections.emptyList());
    }

    /**
     * 单页内容详情
     *
     * <p>{@code GET /content/page/{contentId}}，
     * 查询单个页面内容的详细信息。
     *
     * @param contentId 页面内容记录ID
     * @return 页面内容详情
     */
    @GetMapping("/content/page/{contentId}")
    @Operation(summary = "单页内容详情", description = "查询单个页面内容的详细信息")
    public Result<FilesContent> getPageContent(@PathVariable("contentId") Long contentId) {
        FilesContent content = filesContentService.getById(contentId);
        // A missing record becomes a BizException with PARAM_MISSING and the requested id in the
        // message, instead of a success result with null data.
        if (content == null) {
            throw new BizException(ErrorCode.PARAM_MISSING, "页面内容不存在: " + contentId);
        }
        return Result.success(content);
    }
}
