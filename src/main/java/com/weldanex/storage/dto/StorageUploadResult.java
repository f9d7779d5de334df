/*
 * Returned by StorageService.upload, this records where an object was stored and the values needed
 * to read and verify it later.
 */
package com.weldanex.storage.dto;

import io.swagger.v3.oas.annotations.media.Schema;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 存储上传结果: 对象存放位置、存储类型及加密/摘要信息。
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
@Schema(description = "存储上传结果")
public class StorageUploadResult {

    @Schema(description = "存储路径(storeKey)")
    private String storagePath;

    @Schema(description = "存储类型：LOCAL / MINIO")
    private String storageType;

    /**
     * Download needs this hex key to decrypt the object; if the key is lost, the stored bytes
     * cannot be decrypted.
     */
    @Schema(description = "SM4密钥(hex)")
    private String sm4KeyHex;

    /**
     * The digest is taken over the plaintext, so it can check the decrypted download.
     */
    @Schema(description = "明文SM3摘要(hex)")
    private String sm3Hash;
}
