/*
 * One month's archiving figures, the document count and the bytes added, serializable and
 * described for the API schema. Lombok generates the accessors and a builder.
 */
package com.weldanex.index.dto;

import io.swagger.v3.oas.annotations.media.Schema;

import java.io.Serializable;

import lombok.Builder;
import lombok.Data;

/**
 * 归档趋势统计响应对象
 * <p>
 * 每月的归档文档数量和存储量。
 *
 */
@Data
@Builder
@Schema(description = "归档趋势统计")
public class ArchiveTrendVO implements Serializable {

    /**
     * Fixed serial version for serialized compatibility.
     */
    private static final long serialVersionUID = 1L;

    /**
     * 月份（YYYY-MM格式）
     */
    @Schema(description = "日期（YYYY-MM格式）")
    private String month;

    /**
     * 该月份归档的文档数量
     */
    @Schema(description = "归档文档数量")
    private Long docCount;

    /**
     * 该月份新增的存储大小（字节）
     */
    @Schema(description = "新增存储大小（字节）")
    private Long totalSize;
}
