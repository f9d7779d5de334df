package com.weldanex.api.client;

import com.weldanex.api.dto.OperationLogBriefDTO;
import com.weldanex.api.dto.OperationLogDTO;
import com.weldanex.api.dto.OperationLogStatsDTO;
import com.weldanex.common.result.Result;

import java.util.List;

import org.springframework.cloud.openfeign.FeignClient;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestParam;

/**
 * 操作日志服务 Feign 客户端（med-operation-log）
 */
@FeignClient(name = "med-operation-log", contextId = "operationLogFeignClient", path = "/oplog")
public interface OperationLogFeignClient {

    /**
     * 写入操作日志
     *
     * @param operationLog 操作日志
     * @return 处理结果
     */
    @PostMapping("/save-operation-log")
    Result<Void> saveOperationLog(@RequestBody OperationLogDTO operationLog);

    /**
     * 按业务类型统计操作次数
     *
     * @param operatorId 操作人ID，空为全部
     * @param beginTime  开始时间（yyyy-MM-dd HH:mm:ss），空为不限
     * @param endTime    结束时间（yyyy-MM-dd HH:mm:ss），空为不限
     * @return 每个 businessType 一条计数
     */
    @GetMapping("/get-operation-stats")
    Result<List<OperationLogStatsDTO>> getOperationStats(@RequestParam(value = "operatorId", required = false) String operatorId,
                                                         @RequestParam(value = "beginTime", required = false) String beginTime,
                                                         @RequestParam(value = "endTime", required = false) String endTime);

    /**
     * 最近操作日志
     *
     * @param operatorId 操作人ID，空为全部
     * @param limit      条数
     * @return 按时间倒序的日志摘要
     */
    @GetMapping("/get-recent-logs")
    Result<List<OperationLogBriefDTO>> getRecentLogs(@RequestParam(value = "operatorId", required = false) String operatorId,
                                                     @RequestParam("limit") int limit);

    /**
     * 近 N 天每日操作次数
     *
     * @param operatorId 操作人ID，空为全部
     * @param days       天数
     * @return 每天一条计数（businessType 为日期 YYYY-MM-DD）
     */
    @GetMapping("/get-daily-trend")
    Result<List<OperationLogStatsDTO>> getDailyTrend(@RequestParam(value = "operatorId", required = false) String operatorId,
                                                     @RequestParam("days") int days);
}
