/*
 * Reports which storage backend is in use and whether it is reachable. Only one group of location
 * fields applies to each type, so clients should choose which fields to read by storageType. The
 * Lombok builder lets the caller set just the fields that apply.
 */
package com.weldanex.index.dto;

import io.swagger.v3.oas.annotations.media.Schema;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.io.Serializable;

/**
 * 存储类型信息：MINIO 填 endpoint/bucketName/secure，其余（本地磁盘）填 basePath。
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
@Schema(description = "存储类型信息")
public class StorageTypeInfoVO implements Serializable {

    private static final long serialVersionUID = 1L;

    @Schema(description = "存储类型：MINIO / DISK")
    private String storageType;

    @Schema(description = "存储类型名称")
    private String storageTypeName;

    /**
     * Machine-readable reachability flag. statusMessage holds the human-readable text that goes
     * with it.
     */
    @Schema(description = "存储服务是否可用")
    private Boolean available;

    @Schema(description = "存储服务状态描述")
    private String statusMessage;

    @Schema(description = "MinIO 服务地址")
    private String endpoint;

    @Schema(description = "MinIO 桶名")
    private String bucketName;

    @Schema(description = "是否 HTTPS")
    private Boolean secure;

    @Schema(description = "本地存储根路径")
    private String basePath;
}
