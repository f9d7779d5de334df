/*
 * Reports the storage backend's type, availability and status text, along with space figures,
 * stored-object totals and operation counts since startup. The local monitor fills the space and
 * file fields only when the base directory is usable, and leaves them null otherwise.
 */
package com.weldanex.storage.dto;

import io.swagger.v3.oas.annotations.media.Schema;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 存储服务状态: 存储类型、可用性、空间占用、对象统计及操作计数。
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
@Schema(description = "存储服务状态")
public class StorageStatusDTO {

    @Schema(description = "存储类型：LOCAL / MINIO")
    private String storageType;

    /**
     * A primitive boolean, so a builder that never sets it produces false.
     */
    @Schema(description = "存储服务是否可用")
    private boolean available;

    @Schema(description = "存储服务状态描述")
    private String statusMessage;

    @Schema(description = "总空间（字节）")
    private Long totalSpace;

    @Schema(description = "已用空间（字节）")
    private Long usedSpace;

    @Schema(description = "可用空间（字节）")
    private Long usableSpace;

    @Schema(description = "使用率（%）")
    private Double usagePercent;

    @Schema(description = "存储文件总数")
    private Long totalFileCount;

    @Schema(description = "存储文件总大小（字节）")
    private Long totalFileSize;

    /**
     * The counts come from counters in the storage service, so they reset when the application
     * restarts.
     */
    @Schema(description = "启动以来上传次数")
    private Long uploadCount;

    @Schema(description = "启动以来下载次数")
    private Long downloadCount;

    @Schema(description = "启动以来删除次数")
    private Long deleteCount;

    /**
     * The bucket name and endpoint are never set for LOCAL storage, and basePath is the field that
     * applies there.
     */
    @Schema(description = "MinIO桶名（本地存储为空）")
    private String bucketName;

    @Schema(description = "MinIO地址（本地存储为空）")
    private String endpoint;

    @Schema(description = "本地存储根目录")
    private String basePath;
}
