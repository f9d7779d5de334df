/*
 * Watermark, keyword-mask and print switches for a document, embedded in PermEvaluateVO as
 * maskConfig.
 */
package com.weldanex.api.dto;

import io.swagger.v3.oas.annotations.media.Schema;

import lombok.Data;
import lombok.NoArgsConstructor;

import java.io.Serializable;

/**
 * 文档水印/遮罩配置。
 */
@Schema(description = "文档遮罩配置")
@Data
@NoArgsConstructor
public class DocMaskConfigDTO implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Each switch is a boxed Boolean, so it can be null as well as true or false.
     */
    @Schema(description = "是否启用水印")
    private Boolean watermarkEnabled;

    @Schema(description = "水印文字")
    private String watermarkText;

    @Schema(description = "是否启用关键字遮罩")
    private Boolean keywordMaskEnabled;

    @Schema(description = "是否允许打印")
    private Boolean printEnabled;
}
