/*
 * Holds the space figures for one mount point, in bytes, with a usage percentage;
 * LocalStorageMonitorService builds it.
 */
package com.weldanex.storage.dto;

import io.swagger.v3.oas.annotations.media.Schema;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 磁盘空间信息。
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
@Schema(description = "磁盘空间信息")
public class DiskSpaceDTO {

    @Schema(description = "挂载点")
    private String mountPath;

    @Schema(description = "总空间（字节）")
    private Long totalSpace;

    @Schema(description = "已用空间（字节）")
    private Long usedSpace;

    @Schema(description = "可用空间（字节）")
    private Long usableSpace;

    /**
     * The percentage runs from 0 to 100 and is rounded to two decimals by the local monitor, for
     * example 66.67.
     */
    @Schema(description = "使用率（%）")
    private Double usagePercent;
}
