package com.weldanex.index.dto;

import io.swagger.v3.oas.annotations.media.Schema;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 印章使用统计项（按 groupBy 维度分组）。
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
@Schema(description = "印章使用统计项")
public class StampStatsVO {

    @Schema(description = "分组键（如日期、部门、印章类型）")
    private String groupKey;

    @Schema(description = "使用次数")
    private Long count;
}
