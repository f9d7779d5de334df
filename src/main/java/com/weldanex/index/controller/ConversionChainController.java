/*
 * Answers lineage questions about converted documents. The tree endpoint loads the registration
 * event through the mapper, then loads that event's conversion chain records through the service.
 * It turns each record into a ChainNodeVO and combines the nodes with the event's own status and
 * counters. The ancestors and descendants endpoints return the service's chain records for a file
 * unchanged.
 */
package com.weldanex.index.controller;

import com.weldanex.common.result.BizException;
import com.weldanex.common.result.ErrorCode;
import com.weldanex.common.result.Result;
import com.weldanex.index.dto.ChainNodeVO;
import com.weldanex.index.dto.ConversionTreeVO;
import com.weldanex.index.entity.FileConversionChain;
import com.weldanex.index.entity.FileIndexEvent;
import com.weldanex.index.mapper.FileIndexEventMapper;
import com.weldanex.index.service.FileIndexEventService;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.tags.Tag;

import java.util.List;
import java.util.stream.Collectors;

import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RestController;

/**
 * 转换链查询接口
 *
 * <p>提供转换链查询 API，供前端查询转换树、
 * 文件血缘关系等转换链信息。
 *
 * @see FileIndexEventService
 * @see FileConversionChain
 */
@RestController
@Tag(name = "转换链", description = "文档转换链查询(转换树、溯源、派生)")
public class ConversionChainController {

    /**
     * Used only for the direct lookup of the event by id in getConversionTree; chain data comes
     * from the service.
     */
    private final FileIndexEventMapper fileIndexEventMapper;
    private final FileIndexEventService fileIndexEventService;

    public ConversionChainController(FileIndexEventMapper fileIndexEventMapper,
            FileIndexEventService fileIndexEventService) {
        this.fileIndexEventMapper = fileIndexEventMapper;
        this.fileIndexEventService = fileIndexEventService;
    }

    /**
     * 转换树查询
     *
     * <p>{@code GET /event/tree/{eventId}}，
     * 查询某注册事件的完整转换链。
     *
     * @param eventId 注册事件ID
     * @return 转换树信息
     */
    @GetMapping("/event/tree/{eventId}")
    @Operation(summary = "转换树查询", description = "查询某注册事件的完整转换链")
    public Result<ConversionTreeVO> getConversionTree(@PathVariable("eventId") String eventId) {
        // 1. 查询事件信息
        FileIndexEvent event = fileIndexEventMapper.selectById(eventId);
        // Checking the event first means an unknown eventId fails with PARAM_MISSING before any
        // chain query runs. It also guarantees that event is non-null when its status and counters
        // are read below.
        if (event == null) {
            throw new BizException(ErrorCode.PARAM_MISSING, "事件不存在: " + eventId);
        }

        // 2. 查询事件对应的转换链节点列表
        List<FileConversionChain> chains = fileIndexEventService.getByEventId(eventId);

        // 3. 转换链节点转为VO
        List<ChainNodeVO> chainNodes = chains.stream()
                .map(c -> ChainNodeVO.builder()
                        .chainId(c.getId())
                        .fileId(c.getFileId())
                        .parentId(c.getParentFileId())
                        .convertType(c.getConvertType())
                        .converter(c.getConverter())
                        .chainStatus(c.getChainStatus())
                        .isTerminal(c.getIsTerminal())
                        .durationMs(c.getDurationMs())
                        .outputSize(c.getOutputSize())
                        .build())
                .collect(Collectors.toList());

        // 4. 组装返回结果
        ConversionTreeVO result = ConversionTreeVO.builder()
                .eventId(eventId)
                .eventStatus(event.getEventStatus())
                .totalFiles(event.getTotalFiles())
                .convertedCount(event.getConvertedCount())
                .chains(chainNodes)
                .build();

        // The chains list is flat and keeps the order the service returned. Hierarchy is expressed
        // only through each node's parentId, which holds the record's parentFileId.
        return Result.success(result);
    }

    /**
     * 文件溯源查询
     *
     * <p>{@code GET /file/{fileId}/ancestors}，
     * 查询某文件的所有上游祖先。
     *
     * @param fileId 文件ID
     * @return 祖先文件链列表
     */
    @GetMapping("/file/{fileId}/ancestors")
    @Operation(summary = "文件溯源查询", description = "查询某文件的所有上游祖先")
    public Result<List<FileConversionChain>> getAncestors(@PathVariable("fileId") Long fileId) {
        // The fileId is not checked for existence here, so an unknown id yields whatever the
        // service returns, wrapped as success.
        return Result.success(fileIndexEventService.getAncestors(fileId));
    }

    /**
     * 派生文件查询
     *
     * <p>{@code GET /file/{fileId}/descendants}，
     * 查询某文件的所有下游派生文件。
     *
     * @param fileId 文件ID
     * @return 派生文件链列表
     */
    @GetMapping("/file/{fileId}/descendants")
    @Operation(summary = "派生文件查询", description = "查询某文件的所有下游派生文件")
    public Result<List<FileConversionChain>> getDescendants(@PathVariable("fileId") Long fileId) {
        // Works like getAncestors in the opposite direction. The service result is returned as-is,
        // with no mapping to ChainNodeVO, so full chain entities reach the client.
        return Result.success(fileIndexEventService.getDescendants(fileId));
    }
}
