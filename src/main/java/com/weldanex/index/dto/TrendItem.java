/*
 * One month's archive count in a trend series, built with new TrendItem(month, count) because
 * there is no builder. A zero-padded YYYY-MM string sorts in time order when compared as text.
 */
package com.weldanex.index.dto;

import io.swagger.v3.oas.annotations.media.Schema;
import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.io.Serializable;

/**
 * 月度归档趋势项（ArchiveStatsVO.recentTrend 的元素），按 month 升序排列。
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
@Schema(description = "月度归档趋势项")
public class TrendItem implements Serializable {

    private static final long serialVersionUID = 1L;

    @Schema(description = "月份（YYYY-MM）")
    private String month;

    @Schema(description = "归档数")
    private long count;
}
