/*
 * Carries the file id, name, type and MIME type sent to the processing service's system watermark
 * call. It is a Lombok bean with a no-arg constructor and is serializable for transport.
 */
package com.weldanex.api.dto;

import io.swagger.v3.oas.annotations.media.Schema;

import lombok.Data;
import lombok.NoArgsConstructor;

import java.io.Serializable;

/**
 * 请求文档处理服务为文件加系统水印。
 */
@Schema(description = "系统水印请求")
@Data
@NoArgsConstructor
public class ApplySystemWatermarkRequest implements Serializable {

    private static final long serialVersionUID = 1L;

    @Schema(description = "文件ID")
    private Long fileId;

    @Schema(description = "文件名")
    private String fileName;

    @Schema(description = "文件类型")
    private String fileType;

    @Schema(description = "MIME 类型")
    private String mimeType;
}
