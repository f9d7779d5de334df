/*
 * Describes a file that is already stored: size, storage type, storage path used as the store key,
 * SM4 key as hex and SM3 hash.
 */
package com.weldanex.api.dto;

import io.swagger.v3.oas.annotations.media.Schema;

import lombok.Data;
import lombok.NoArgsConstructor;

import java.io.Serializable;

/**
 * 文件已存储时的存储结果。
 */
@Schema(description = "存储结果")
@Data
@NoArgsConstructor
public class StorageResult implements Serializable {

    private static final long serialVersionUID = 1L;

    @Schema(description = "文件字节数")
    private Long fileSize;

    @Schema(description = "存储类型")
    private String storageType;

    @Schema(description = "存储路径（storeKey）")
    private String storagePath;

    @Schema(description = "SM4 密钥（HEX）")
    private String sm4KeyHex;

    @Schema(description = "SM3 哈希")
    private String sm3Hash;
}
