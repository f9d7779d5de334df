/*
 * Locates and unlocks a stored file for the processing service: storeKey names the stored object,
 * and encryptKey holds its key as hex text.
 */
package com.weldanex.api.dto;

import io.swagger.v3.oas.annotations.media.Schema;

import lombok.Data;
import lombok.NoArgsConstructor;

import java.io.Serializable;

/**
 * 供文档处理服务读取文件的存储元数据。
 */
@Schema(description = "文件存储元数据")
@Data
@NoArgsConstructor
public class IndexFileStorageMetaDTO implements Serializable {

    private static final long serialVersionUID = 1L;

    @Schema(description = "文件ID")
    private Long fileId;

    @Schema(description = "文件名")
    private String fileName;

    @Schema(description = "文件类型")
    private String fileType;

    @Schema(description = "MIME 类型")
    private String mimeType;

    @Schema(description = "存储 Key")
    private String storeKey;

    /**
     * Hex text, where each byte of key material takes two characters.
     */
    @Schema(description = "加密密钥（HEX）")
    private String encryptKey;
}
