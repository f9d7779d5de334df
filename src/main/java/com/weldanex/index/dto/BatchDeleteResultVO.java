/*
 * Sums up a batch delete with overall counts and one BatchDeleteItemVO per processed file.
 */
package com.weldanex.index.dto;

import io.swagger.v3.oas.annotations.media.Schema;

import lombok.Data;

import java.util.List;

/**
 * 批量删除文档结果VO
 */
@Data
@Schema(description = "批量删除文档结果")
public class BatchDeleteResultVO {

    @Schema(description = "处理总数")
    private Integer total;

    @Schema(description = "成功数")
    private Integer successCount;

    @Schema(description = "失败数")
    private Integer failCount;

    /**
     * Each entry here holds its own success flag and per-step results.
     */
    @Schema(description = "逐条删除明细")
    private List<BatchDeleteItemVO> details;
}
