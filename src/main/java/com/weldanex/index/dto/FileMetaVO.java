/*
 * Exposes where and how a file is stored. It joins files_info and files_type fields, covering the
 * store type and key, the encryption type and key, the SM3 hash and the state.
 */
package com.weldanex.index.dto;

import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.fasterxml.jackson.databind.ser.std.ToStringSerializer;

import io.swagger.v3.oas.annotations.media.Schema;

import lombok.Data;

/**
 * 文件存储元信息VO
 * <p>
 * 由 files_info 与 files_type 组装，含存储位置与加密信息。
 */
@Data
@Schema(description = "文件存储元信息")
public class FileMetaVO {

    /**
     * Sent as a string so JavaScript keeps the full 64-bit value.
     */
    @JsonSerialize(using = ToStringSerializer.class)
    @Schema(description = "文件ID（files_info.id）", type = "string")
    private Long fileId;

    @Schema(description = "文件名称")
    private String fileName;

    @Schema(description = "文件类型")
    private String fileType;

    @Schema(description = "MIME类型")
    private String mimeType;

    @Schema(description = "文件大小（字节）")
    private Long fileSize;

    @Schema(description = "存储类型")
    private String storeType;

    /**
     * Pairs with storeType to locate the object in its store.
     */
    @Schema(description = "存储键（对象存储路径）")
    private String storeKey;

    @Schema(description = "加密类型")
    private String encryptType;

    /**
     * Together with encryptType, this is what is needed to decrypt the stored object.
     */
    @Schema(description = "加密密钥（SM4）")
    private String encryptKey;

    /**
     * SM3 digest of the file.
     */
    @Schema(description = "SM3哈希值")
    private String sm3Hash;

    /**
     * A Short here, while DocDetailVO carries the same state as Integer.
     */
    @Schema(description = "文件状态（files_type.state）")
    private Short state;
}
