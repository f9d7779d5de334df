/*
 * Describes one produced file from an operation that is to be filed into a user's personal
 * document store. It records where the file came from (record, category, ability code), where and
 * how it is stored (store key and type, size, MIME and file type), how it is protected (encryption
 * type, SM4 key as hex, SM3 hash), and an optional title and remark.
 */
package com.weldanex.api.dto;

import io.swagger.v3.oas.annotations.media.Schema;

import lombok.Data;
import lombok.NoArgsConstructor;

import java.io.Serializable;

/**
 * 操作结果自动入馆的单条产物文件。
 */
@Schema(description = "自动入馆条目")
@Data
@NoArgsConstructor
public class PersonalDocAutoImportItemDTO implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Items may leave this empty, because PersonalDocAutoImportRequest carries a record ID for
     * that case.
     */
    @Schema(description = "来源操作记录ID")
    private String recordId;

    @Schema(description = "操作大类编码")
    private String operationCategory;

    @Schema(description = "能力编码")
    private String abilityCode;

    @Schema(description = "存储 Key")
    private String storeKey;

    @Schema(description = "文件名称（含扩展名）")
    private String fileName;

    @Schema(description = "文件类型")
    private String fileType;

    @Schema(description = "文件字节数")
    private Long fileSize;

    @Schema(description = "MIME 类型")
    private String mimeType;

    @Schema(description = "存储类型")
    private String storeType;

    @Schema(description = "加密类型：NONE / SM4")
    private String encryptType;

    @Schema(description = "SM4 密钥（HEX）")
    private String sm4KeyHex;

    @Schema(description = "SM3 哈希")
    private String sm3Hash;

    @Schema(description = "自定义标题")
    private String customTitle;

    @Schema(description = "备注")
    private String remark;
}
