/*
 * Offers read-only queries over ES sync log records through EsSyncLogService. One endpoint lists
 * every log for a single target, newest first, and the other returns the pending queue up to a
 * limit. Both map entities to view objects with the service's convertToVO, so the response shape
 * is decided there.
 */
package com.weldanex.index.controller;

import com.weldanex.common.result.Result;
import com.weldanex.index.dto.EsSyncLogVO;
import com.weldanex.index.entity.EsSyncLog;
import com.weldanex.index.service.EsSyncLogService;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.tags.Tag;

import java.util.List;
import java.util.stream.Collectors;

import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * ES同步日志Controller
 * Elasticsearch同步日志查询、待同步队列
 */
@Tag(name = "ES同步日志", description = "Elasticsearch同步日志查询、待同步队列")
@RestController
public class EsSyncController {

    private final EsSyncLogService esSyncLogService;

    public EsSyncController(EsSyncLogService esSyncLogService) {
        this.esSyncLogService = esSyncLogService;
    }

    /**
     * 查询同步日志
     * 查询某目标实体的ES同步日志记录
     *
     * @param targetType 目标类型
     * @param targetId 目标ID
     * @return 同步日志列表
     */
    @GetMapping("/sync/log/{targetType}/{targetId}")
    @Operation(summary = "ES同步日志查询", description = "查询某目标实体的ES同步日志记录")
    public Result<List<EsSyncLogVO>> getSyncLog(
            @PathVariable("targetType") String targetType,
            @PathVariable("targetId") Long targetId) {
        // Both filters must match, results are sorted by createTime descending, and no limit is
        // applied, so every log for the target is returned. A target with no logs gives an empty
        // successful list.
        List<EsSyncLog> logs = esSyncLogService.lambdaQuery()
                .eq(EsSyncLog::getTargetType, targetType)
                .eq(EsSyncLog::getTargetId, targetId)
                .orderByDesc(EsSyncLog::getCreateTime)
                .list();

        // 转换为VO
        return Result.success(
                logs.stream()
                        .map(esSyncLogService::convertToVO)
                        .collect(Collectors.toList())
        );
    }

    /**
     * 待同步队列查询
     * 查询当前待处理的ES同步任务队列
     *
     * @param limit 返回记录限制数
     * @return 待同步日志列表
     */
    @GetMapping("/sync/queue")
    @Operation(summary = "待同步队列查询", description = "查询当前待处理的ES同步任务队列")
    public Result<List<EsSyncLogVO>> getSyncQueue(
            @RequestParam(defaultValue = "50") int limit) {
        // The limit defaults to 50 when omitted; how it bounds the queue, and what counts as
        // pending, is decided inside getPendingQueue.
        List<EsSyncLog> pendingLogs = esSyncLogService.getPendingQueue(limit);

        // 转换为VO
        return Result.success(
                pendingLogs.stream()
                        .map(esSyncLogService::convertToVO)
                        .collect(Collectors.toList())
        );
    }
}
