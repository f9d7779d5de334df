/*
 * Dashboard operation counters, one Long per kind of operation, with the log operation code for
 * each named in its schema text. These are boxed Longs, so a field the builder leaves unset is
 * written as null, not 0.
 */
package com.weldanex.index.dto;

import io.swagger.v3.oas.annotations.media.Schema;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.io.Serializable;

/**
 * 仪表盘操作统计（远程调用失败时各项为 0）。
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
@Schema(description = "操作统计")
public class OperationStatsVO implements Serializable {

    private static final long serialVersionUID = 1L;

    @Schema(description = "归档次数（INSERT）")
    private Long archiveCount;

    @Schema(description = "下载导出次数（EXPORT）")
    private Long downloadCount;

    @Schema(description = "编辑次数（UPDATE）")
    private Long editCount;

    @Schema(description = "删除次数（DELETE）")
    private Long deleteCount;

    @Schema(description = "上传次数（IMPORT）")
    private Long uploadCount;
}
