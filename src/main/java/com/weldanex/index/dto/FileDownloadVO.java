/*
 * Returns a file's content together with its descriptive and storage metadata in one response. The
 * bytes travel as Base64 inside the JSON.
 */
package com.weldanex.index.dto;

import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.fasterxml.jackson.databind.ser.std.ToStringSerializer;

import io.swagger.v3.oas.annotations.media.Schema;

import lombok.Data;

/**
 * 文件下载VO
 * <p>
 * 携带解密后的文件内容（JSON 中为 Base64 字符串）及文件元信息。
 */
@Data
@Schema(description = "文件下载结果")
public class FileDownloadVO {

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

    @Schema(description = "存储键（对象存储路径）")
    private String storeKey;

    /**
     * Carries the encryption type only; unlike FileMetaVO there is no key field.
     */
    @Schema(description = "加密类型")
    private String encryptType;

    @Schema(description = "SM3哈希值")
    private String sm3Hash;

    /**
     * Jackson writes a byte array as Base64, so the JSON grows by about a third and the whole file
     * sits in memory.
     */
    @Schema(description = "文件内容（JSON 中为 Base64 编码）")
    private byte[] fileData;
}
