/*
 * Lombok generates a value holder for four dashboard totals, filled through the generated builder.
 * @Data's equals and hashCode compare all four Long fields, and any field left unset stays null
 * rather than zero.
 */
package com.weldanex.index.dto;

import io.swagger.v3.oas.annotations.media.Schema;
import lombok.Builder;
import lombok.Data;

import java.io.Serializable;

/**
 * 仪表盘核心指标VO
 * 说明：文档总数、用户总数、今日新增、总操作数等核心指标
 */
@Schema(description = "仪表盘核心指标")
@Data
@Builder
public class DashboardSummaryVO implements Serializable {

    private static final long serialVersionUID = 1L;

    @Schema(description = "文档总数")
    private Long totalDocCount;

    @Schema(description = "用户总数")
    private Long totalUserCount;

    @Schema(description = "今日新增文档数")
    private Long todayNewCount;

    @Schema(description = "总操作次数（上传+下载+删除）")
    private Long totalOpCount;
}
