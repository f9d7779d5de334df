/*
 * Exposes REST endpoints that read, download and delete stored files by numeric fileId or string
 * docId, plus a paged listing from the search index. Most handlers make one FileStorageService
 * call and wrap its result in Result. The batch download parses and bounds a comma-separated id
 * list. It returns a single Result for one id or a zip byte array for several, and reports to the
 * audit notifier only after the files are fetched. The batch delete only checks that ids were
 * supplied.
 */
package com.weldanex.index.controller;

import com.weldanex.common.audit.OperLog;
import com.weldanex.common.result.BizException;
import com.weldanex.common.result.ErrorCode;
import com.weldanex.common.result.Result;
import com.weldanex.index.dto.BatchDeleteRequest;
import com.weldanex.index.dto.BatchDeleteResultVO;
import com.weldanex.index.dto.EsDocPageVO;
import com.weldanex.index.dto.FileDownloadVO;
import com.weldanex.index.dto.FileMetaVO;
import com.weldanex.index.service.FileStorageService;
import com.weldanex.index.service.ProcessDownloadAuditNotifier;
import com.weldanex.index.service.sync.EsSyncService;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.tags.Tag;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.List;

import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.util.StringUtils;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * 文件存储查询 Controller
 * <p>
 * 提供文件元信息查询、下载、删除功能:
 * - 文件元信息查询（按 fileId 或 docId）
 * - 文件下载（按 fileId 或 docId，或按 fileId 批量打包 zip）
 * - 文档删除（单条或批量）
 */
@RestController
@Tag(name = "文件存储", description = "文件元信息查询、下载、删除")
public class FileStorageController {

    private final FileStorageService fileStorageService;
    private final ProcessDownloadAuditNotifier processDownloadAuditNotifier;
    private final EsSyncService esSyncService;

    /** `/doc/download-by-ids` 单 zip 条数上限 */
    private static final int MAX_BATCH_DOWNLOAD_IDS = 100;

    public FileStorageController(FileStorageService fileStorageService,
                                 ProcessDownloadAuditNotifier processDownloadAuditNotifier,
                                 EsSyncService esSyncService) {
        this.fileStorageService = fileStorageService;
        this.processDownloadAuditNotifier = processDownloadAuditNotifier;
        this.esSyncService = esSyncService;
    }

    /**
     * 查询文件元信息（按fileId）
     *
     * @param fileId 文件ID
     * @return 文件元信息VO
     */
    @GetMapping("/file/{fileId}/meta")
    @Operation(summary = "文件元信息查询", description = "根据fileId查询文件存储元信息")
    public Result<FileMetaVO> getFileMeta(
            @PathVariable("fileId") Long fileId) {
        // No null check is made here; whatever the service returns is wrapped in a success result.
        FileMetaVO meta = fileStorageService.getFileMetaByFileId(fileId);
        return Result.success(meta);
    }

    /**
     * 文件下载（按fileId）
     *
     * @param fileId 文件ID
     * @return 文件下载VO
     */
    @GetMapping("/file/{fileId}/download")
    @OperLog(title = "按文件ID下载", businessType = "EXPORT")
    @Operation(summary = "文件下载", description = "根据fileId下载文件")
    public Result<FileDownloadVO> downloadFile(
            @PathVariable("fileId") Long fileId) {
        FileDownloadVO download = fileStorageService.downloadFileByFileId(fileId);
        return Result.success(download);
    }

    /**
     * 按docId查询文件元信息
     *
     * @param docId 文档业务ID
     * @return 文件元信息VO
     */
    @GetMapping("/doc/{docId}/meta")
    @Operation(summary = "按文档ID查询文件元信息", description = "根据docId查询文件存储元信息")
    public Result<FileMetaVO> getDocFileMeta(
            @PathVariable("docId") String docId) {
        FileMetaVO meta = fileStorageService.getFileMetaByDocId(docId);
        return Result.success(meta);
    }

    /**
     * docId is a string business id, unlike the numeric fileId used by the download route above.
     */
    @GetMapping("/doc/{docId}/download")
    @OperLog(title = "按文档ID下载文件", businessType = "EXPORT")
    @Operation(summary = "按文档ID下载文件", description = "根据docId下载文件")
    public Result<FileDownloadVO> downloadDocFile(
            @PathVariable("docId") String docId) {
        FileDownloadVO download = fileStorageService.downloadFileByDocId(docId);
        return Result.success(download);
    }

    /**
     * The return type is Object because the response shape depends on the id count: a Result for
     * one id, and a raw ResponseEntity of zip bytes for more than one.
     */
    @GetMapping("/doc/download-by-ids")
    @OperLog(title = "批量按fileId下载", businessType = "EXPORT")
    @Operation(summary = "按 fileId 批量下载",
            description = "ids：英文逗号分隔的 fileId。单个：Result&lt;FileDownloadVO&gt;；多个：直接返回 application/zip 二进制（非 Result 包装）")
    public Object downloadByFileIds(
            @Parameter(description = "英文逗号分隔的 fileId 字符串，例如 2048305374255038466,2048303350876712963")
            @RequestParam("ids") String ids) {
        if (!StringUtils.hasText(ids)) {
            throw new BizException(ErrorCode.PARAM_ERROR, "ids 不能为空");
        }
        // Blank segments are skipped, so "1,,2, " parses to [1, 2]; any non-numeric segment aborts
        // the whole request with PARAM_ERROR naming that segment.
        List<Long> idList = Arrays.stream(ids.split(","))
                .map(String::trim)
                .filter(s -> !s.isEmpty())
                .map(s -> {
                    try {
                        return Long.parseLong(s);
                    } catch (NumberFormatException e) {
                        throw new BizException(ErrorCode.PARAM_ERROR, "fileId 须为数字字符串: " + s);
                    }
                })
                .toList();
        // This is reached when ids held only commas and spaces, e.g. " , , ".
        if (idList.isEmpty()) {
            throw new BizException(ErrorCode.PARAM_ERROR, "fileId 列表不能为空");
        }
        // The count is checked after parsing and before any file is read, so 101 ids are rejected
        // with no storage access; duplicate ids are kept and count toward the limit.
        if (idList.size() > MAX_BATCH_DOWNLOAD_IDS) {
            throw new BizException(ErrorCode.PARAM_ERROR, "单次最多下载 " + MAX_BATCH_DOWNLOAD_IDS + " 个文件");
        }
        if (idList.size() == 1) {
            FileDownloadVO download = fileStorageService.downloadFileByFileId(idList.get(0));
            // The notifier runs only after the download returned, so a throwing service leaves
            // nothing reported; it receives both the parsed ids and the raw string.
            processDownloadAuditNotifier.notifyBatchDownloadByFileIds(idList, ids);
            return Result.success(download);
        }
        // The whole archive is built in memory so that its length can be set as Content-Length;
        // the number of files is capped by the 100-id limit above.
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        fileStorageService.writeFilesZipByFileIds(idList, baos);
        processDownloadAuditNotifier.notifyBatchDownloadByFileIds(idList, ids);
        byte[] zipBytes = baos.toByteArray();
        // Every multi-file download uses the same attachment name, documents.zip.
        return ResponseEntity.ok()
                .header("Content-Disposition", "attachment; filename=\"documents.zip\"")
                .contentType(MediaType.parseMediaType("application/zip"))
                .contentLength(zipBytes.length)
                .body(zipBytes);
    }

    /**
     * 删除文件存储
     * <p>
     * 根据fileId删除文件的存储对象。
     *
     * @param fileId 文件ID
     * @return 删除结果
     */
    @DeleteMapping("/file/{fileId}/storage")
    @Operation(summary = "删除文件存储", description = "删除文件的存储对象")
    public Result<Void> deleteFileStorage(@PathVariable("fileId") Long fileId) {
        // Only the storage object is removed here; the full removal is the separate deleteDocument
        // route.
        fileStorageService.deleteFile(fileId);
        return Result.success();
    }

    /**
     * 完整删除文档
     * <p>
     * 删除文档的存储信息、实体文件、ES索引及所有关联数据。
     *
     * @param fileId 文档ID（即 files_info 的 fileId）
     * @return 删除结果
     */
    @DeleteMapping("/doc/{fileId}")
    @OperLog(title = "完整删除文档", businessType = "DELETE")
    @Operation(summary = "完整删除文档", description = "删除文档的存储信息、实体文件、ES索引及所有关联数据")
    public Result<Void> deleteDocument(@PathVariable("fileId") Long fileId) {
        fileStorageService.deleteDocument(fileId);
        return Result.success();
    }

    /**
     * ES 全量文档列表（按 createTime 倒序）
     * <p>
     * 按 createTime 倒序分页；传入 keyword 时按文档名称/编号模糊过滤，仍保持 createTime 倒序。
     */
    @GetMapping("/doc/es-list")
    @Operation(summary = "ES文档列表(时间倒序)",
            description = "按 createTime 倒序分页查询ES全量文档；keyword 非空时按文档名称/编号过滤并保持时间倒序")
    public Result<EsDocPageVO> listEsDocs(
            @Parameter(description = "页码，从1开始") @RequestParam(defaultValue = "1") int page,
            @Parameter(description = "每页条数，最大200") @RequestParam(defaultValue = "20") int size,
            @Parameter(description = "按文档名称/编号模糊查询，可空") @RequestParam(required = false) String keyword) {
        // The defaults are page 1 and size 20; page, size and keyword are passed on unchanged.
        return Result.success(esSyncService.listDocsOrderByTimeDesc(page, size, keyword));
    }

    /**
     * 批量完整删除文档。
     * <p>
     * fileIds 为空时抛出参数异常，否则交由服务层逐条删除。
     */
    @DeleteMapping("/doc/batch")
    @OperLog(title = "批量完整删除文档", businessType = "DELETE")
    @Operation(summary = "批量完整删除文档", description = "逐条删除存储实体文件、库表记录、ES索引；本地缺文件时直接删ES/库表不报错")
    public Result<BatchDeleteResultVO> deleteDocuments(@RequestBody BatchDeleteRequest request) {
        // A missing body, a null list and an empty list are all rejected the same way; the ids
        // inside the list are not checked here.
        if (request == null || request.getFileIds() == null || request.getFileIds().isEmpty()) {
            throw new BizException(ErrorCode.PARAM_ERROR, "fileIds 不能为空");
        }
        return Result.success(fileStorageService.deleteDocuments(request.getFileIds()));
    }
}
