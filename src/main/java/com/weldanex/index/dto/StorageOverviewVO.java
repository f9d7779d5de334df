/*
 * Carries a storage statistics snapshot: disk space, file and operation counts, and settings that
 * apply only in MinIO or disk mode, plus a per-partition list. Lombok generates the accessors and
 * a builder. The Schema annotations document each field for the OpenAPI description.
 */
package com.weldanex.index.dto;

import io.swagger.v3.oas.annotations.media.Schema;
import lombok.Builder;
import lombok.Data;

import java.io.Serializable;
import java.util.List;

@Data
@Builder
@Schema(description = "存储统计总览")
public class StorageOverviewVO implements Serializable {

    private static final long serialVersionUID = 1L;

    // ======== 存储基础信息 ========

    @Schema(description = "存储类型：MINIO / DISK")
    private String storageType;

    /**
     * Boxed types let a field stay null when it is not set, which is distinct from false or zero.
     */
    @Schema(description = "存储服务是否可用")
    private Boolean available;

    @Schema(description = "存储服务状态描述")
    private String statusMessage;

    // ======== 磁盘空间信息 ========

    @Schema(description = "磁盘总空间（字节）")
    private Long totalSpace;

    @Schema(description = "磁盘已用空间（字节）")
    private Long usedSpace;

    @Schema(description = "磁盘可用空间（字节）")
    private Long usableSpace;

    /**
     * Uses a 0–100 scale, so a quarter of the disk used is 25.0, not 0.25.
     */
    @Schema(description = "磁盘使用率（百分比，0-100）")
    private Double usagePercent;

    // ======== 文件统计信息 ========

    @Schema(description = "归档文档总数")
    private Long totalDocCount;

    @Schema(description = "存储文件总大小（字节）")
    private Long totalFileSize;

    @Schema(description = "文件/对象总数")
    private Long totalFileCount;

    @Schema(description = "累计上传次数")
    private Long uploadCount;

    @Schema(description = "累计下载次数")
    private Long downloadCount;

    @Schema(description = "累计删除次数")
    private Long deleteCount;

    // ======== MinIO 特有信息 ========

    @Schema(description = "MinIO Bucket名称（仅MINIO模式）")
    private String bucketName;

    @Schema(description = "MinIO Endpoint（仅MINIO模式）")
    private String endpoint;

    // ======== 磁盘模式特有信息 ========

    @Schema(description = "本地存储根路径（仅DISK模式）")
    private String basePath;

    // ======== 磁盘分区列表 ========

    @Schema(description = "磁盘分区信息列表")
    private List<DiskInfoItem> diskInfoList;

    /**
     * Describes one partition. It must be Serializable because diskInfoList is serialized along
     * with the outer object.
     */
    @Data
    @Builder
    @Schema(description = "磁盘分区信息")
    public static class DiskInfoItem implements Serializable {

        private static final long serialVersionUID = 1L;

        @Schema(description = "挂载路径")
        private String mountPath;

        @Schema(description = "磁盘总空间（字节）")
        private Long totalSpace;

        @Schema(description = "磁盘已用空间（字节）")
        private Long usedSpace;

        @Schema(description = "磁盘可用空间（字节）")
        private Long usableSpace;

        @Schema(description = "磁盘使用率（百分比，0-100）")
        private Double usagePercent;
    }
}
