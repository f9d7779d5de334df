/*
 * Dashboard health summary built through the Lombok builder. It pairs each raw figure (pending
 * drafts, ES sync failures, storage usage, today's sync errors) with a status string. Nothing in
 * this class derives a status from its number, so whoever builds it sets both.
 */
package com.weldanex.index.dto;

import io.swagger.v3.oas.annotations.media.Schema;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.io.Serializable;

/**
 * 仪表盘健康检查。各状态取值：正常 / 警告 / 危险。
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
@Schema(description = "健康检查")
public class HealthCheckVO implements Serializable {

    private static final long serialVersionUID = 1L;

    @Schema(description = "待处理（草稿）文档数")
    private Long pendingDocCount;

    @Schema(description = "待处理文档状态")
    private String pendingStatus;

    @Schema(description = "ES 同步失败数")
    private Long syncFailedCount;

    @Schema(description = "ES 同步状态")
    private String syncStatus;

    @Schema(description = "存储使用率（百分比）")
    private Double storageUsagePercent;

    @Schema(description = "存储状态")
    private String storageStatus;

    @Schema(description = "今日 ES 同步错误数")
    private Long todayErrorCount;

    @Schema(description = "日志状态")
    private String logStatus;
}
