/*
 * Pairs a key with its count, and is reused by both the per-business-type and the daily-trend
 * queries.
 */
package com.weldanex.api.dto;

import io.swagger.v3.oas.annotations.media.Schema;

import lombok.Data;
import lombok.NoArgsConstructor;

import java.io.Serializable;

/**
 * 操作日志按键计数：按业务类型统计时键为 businessType，按日趋势时键为日期（YYYY-MM-DD）。
 */
@Schema(description = "操作日志统计")
@Data
@NoArgsConstructor
public class OperationLogStatsDTO implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Despite its name, this holds a date string for the daily trend, so callers must know which
     * query produced the list.
     */
    @Schema(description = "业务类型或日期（YYYY-MM-DD）")
    private String businessType;

    /**
     * Boxed Long, so it can be null.
     */
    @Schema(description = "次数")
    private Long count;
}
