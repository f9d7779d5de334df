/*
 * Reply of the system watermark call, pairing a flag with the Base64 text of the watermarked file.
 */
package com.weldanex.api.dto;

import io.swagger.v3.oas.annotations.media.Schema;

import lombok.Data;
import lombok.NoArgsConstructor;

import java.io.Serializable;

/**
 * 系统水印结果：applied=false 或内容为空时使用原文件。
 */
@Schema(description = "系统水印结果")
@Data
@NoArgsConstructor
public class ApplySystemWatermarkVO implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Primitive boolean, so a missing JSON field deserializes as false.
     */
    @Schema(description = "是否已加水印")
    private boolean applied;

    @Schema(description = "加水印后的文件 Base64")
    private String fileDataBase64;
}
