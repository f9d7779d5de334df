/*
 * Exposes four POST endpoints that hand document ingestion work to DocumentService. External push
 * and generate both pass a SourceDataDTO to processAndArchive. Internal collect passes a
 * DocumentDTO to processDocument, and convert passes raw bytes and a format name to convertToOfd.
 * The controller holds no state besides the service and wraps each service result in
 * Result.success, so failures reach the caller only as exceptions thrown by the service.
 */
package com.weldanex.index.controller;

import com.weldanex.api.dto.DocumentDTO;
import com.weldanex.api.dto.SourceDataDTO;
import com.weldanex.common.audit.OperLog;
import com.weldanex.common.result.Result;
import com.weldanex.index.dto.DocumentResultVO;
import com.weldanex.index.service.DocumentService;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.tags.Tag;

import jakarta.validation.Valid;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * 文档归档控制Controller
 * 文档采集、归档、格式转换
 */
@Tag(name = "文档归档", description = "文档采集、归档、格式转换")
@RestController
public class DocumentArchiveController {
    private static final Logger log = LoggerFactory.getLogger(DocumentArchiveController.class);

    private final DocumentService documentService;

    public DocumentArchiveController(DocumentService documentService) {
        this.documentService = documentService;
    }

    /**
     * 接收外部数据推送
     * 外部系统推送SourceDataDTO，触发完整9步注册流程:
     * 数据清洗→SM处理→组织注册→文件存储→索引注册→业务数据→快照→权限→MQ
     *
     * @param dto 外部数据源DTO
     * @param sourceId 外部系统标识Header
     * @param sign 签名Header
     */
    @PostMapping("/document/external/receive")
    @OperLog(title = "外部文档接入归档", businessType = "INSERT")
    @Operation(summary = "外部数据接入接口",
            description = "外部系统推送SourceDataDTO，完成9步注册流程: 数据清洗→SM处理→组织注册→文件存储→索引注册→业务数据→快照→权限→MQ")
    public Result<DocumentResultVO> receiveExternal(
            @Valid @RequestBody SourceDataDTO dto,
            @RequestHeader(value = "X-Source-Id", required = false) String sourceId,
            @RequestHeader(value = "X-Sign", required = false) String sign) {

        // Both headers are optional; in this method sourceId appears only in this log line and
        // sign is not used.
        log.info("接收外部数据推送: sourceId={}, docTitle={}", sourceId, dto.getDocTitle());

        // 触发完整9步注册流程
        String docId = documentService.processAndArchive(dto);

        // The status is the fixed value ARCHIVED, reported whenever processAndArchive returns
        // without throwing.
        return Result.success(
                DocumentResultVO.builder()
                        .docId(docId)
                        .archiveStatus("ARCHIVED")
                        .build()
        );
    }

    /**
     * 内部采集触发
     * 供内部微服务调用，使用DocumentDTO触发文档处理
     *
     * @param dto 文档聚合根数据
     * @return 处理结果
     */
    @PostMapping("/internal/document/collect")
    @OperLog(title = "内部文档采集归档", businessType = "INSERT")
    @Operation(summary = "内部采集触发接口", description = "供内部微服务调用，使用DocumentDTO触发文档处理")
    public Result<DocumentResultVO> collectInternal(@Valid @RequestBody DocumentDTO dto) {
        // Reads the title through getDocIdentity(), so a body without an identity throws here
        // before the service is called.
        log.info("内部采集触发: docTitle={}", dto.getDocIdentity().getDocTitle());

        // 通过DocumentService处理文档
        DocumentResultVO result = documentService.processDocument(dto);

        return Result.success(result);
    }

    /**
     * 生成并归档文档
     * 基于SourceDataDTO生成OFD格式文档并归档(完整9步流程)
     *
     * @param dto 外部数据源DTO
     * @return 文档ID
     */
    @PostMapping("/document/generate")
    @OperLog(title = "生成并归档文档", businessType = "INSERT")
    @Operation(summary = "生成并归档文档", description = "基于SourceDataDTO生成OFD格式文档并归档(完整9步流程)")
    public Result<String> generate(@Valid @RequestBody SourceDataDTO dto) {
        // Runs the same archive flow as receiveExternal but returns the bare document id instead
        // of a result object.
        String docId = documentService.processAndArchive(dto);
        return Result.success(docId);
    }

    /**
     * 转换文档格式
     * 将源文件转换为OFD格式
     *
     * @param sourceData 源文件数据
     * @param sourceFormat 源格式
     * @return OFD格式文件数据
     */
    @PostMapping("/document/convert")
    @OperLog(title = "文档格式转换", businessType = "UPDATE")
    @Operation(summary = "转换文档格式", description = "将源文件转换为OFD格式")
    public Result<byte[]> convert(
            @RequestBody byte[] sourceData,
            @RequestParam String sourceFormat) {
        // The request body is taken as raw bytes, and sourceFormat is a required query parameter
        // passed through unchanged.
        byte[] ofdData = documentService.convertToOfd(sourceData, sourceFormat);
        return Result.success(ofdData);
    }
}
