/*
 * Bundles the alternative ways a document's content can be supplied. All three fields are optional
 * strings, and nothing here enforces that exactly one is set.
 */
package com.weldanex.api.dto;

import io.swagger.v3.oas.annotations.media.Schema;

import lombok.Data;
import lombok.NoArgsConstructor;

import java.io.Serializable;

/**
 * 文档内容载体：Base64 文件、文件地址或结构化数据。
 */
@Schema(description = "内容载体")
@Data
@NoArgsConstructor
public class ContentDTO implements Serializable {

    private static final long serialVersionUID = 1L;

    @Schema(description = "文件 Base64")
    private String base64File;

    @Schema(description = "文件地址（存储 Key 或 URL）")
    private String fileUrl;

    @Schema(description = "结构化数据（JSON 文本）")
    private String structData;
}
