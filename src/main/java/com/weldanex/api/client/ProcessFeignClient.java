package com.weldanex.api.client;

import com.weldanex.api.dto.ApplySystemWatermarkRequest;
import com.weldanex.api.dto.ApplySystemWatermarkVO;
import com.weldanex.api.dto.RecordDocDownloadRequest;
import com.weldanex.common.result.Result;

import java.util.Map;

import org.springframework.cloud.openfeign.FeignClient;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestHeader;

/**
 * 文档处理服务 Feign 客户端（med-process）
 */
@FeignClient(name = "med-process", contextId = "processFeignClient", path = "/process")
public interface ProcessFeignClient {

    /**
     * OFD 格式转换（同步）
     *
     * @param request taskId/storeKey/sm4KeyHex/targetFormat/includeAnnotations
     * @return fileUrl/fileName(outputFileName)/fileSize
     */
    @PostMapping("/convert-ofd")
    Result<Map<String, Object>> convertOfd(@RequestBody Map<String, Object> request);

    /**
     * 执行处理能力（如 MERGE_FILES_WITH_CATALOG）
     *
     * @param request abilityCode + params
     * @return resultFileUrl/outputFileName/fileSize
     */
    @PostMapping("/execute-process")
    Result<Map<String, Object>> executeProcess(@RequestBody Map<String, Object> request);

    /**
     * 上报文档下载统计
     *
     * @param request    下载信息
     * @param authHeader 内部鉴权头（Bearer token），可空
     * @return 处理结果
     */
    @PostMapping("/record-doc-download")
    Result<Void> recordDocDownload(@RequestBody RecordDocDownloadRequest request,
                                   @RequestHeader(value = "Authorization", required = false) String authHeader);

    /**
     * 为文件加系统水印
     *
     * @param request 文件信息
     * @return 水印结果（Base64）
     */
    @PostMapping("/apply-system-watermark")
    Result<ApplySystemWatermarkVO> applySystemWatermark(@RequestBody ApplySystemWatermarkRequest request);
}
