/*
 * Lombok generates getters, setters, equals, hashCode, toString and a builder for one day's
 * upload, download and archive counts. Because @Builder is present, no no-argument constructor is
 * generated.
 */
package com.weldanex.index.dto;

import io.swagger.v3.oas.annotations.media.Schema;
import lombok.Builder;
import lombok.Data;

import java.io.Serializable;

/**
 * 日度趋势统计VO
 * 说明：按日聚合的上传/下载/归档数量
 */
@Schema(description = "日度趋势统计")
@Data
@Builder
public class DailyTrendVO implements Serializable {

    private static final long serialVersionUID = 1L;

    @Schema(description = "日期（YYYY-MM-DD格式）")
    private String date;

    @Schema(description = "上传数量")
    private Long uploadCount;

    @Schema(description = "下载数量")
    private Long downloadCount;

    @Schema(description = "归档数量")
    private Long archiveCount;
}
