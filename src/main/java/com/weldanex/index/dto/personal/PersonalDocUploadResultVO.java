/*
 * Returned after a local file upload so the client can address the new document by docId and show
 * the stored file's details.
 */
package com.weldanex.index.dto.personal;

import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.fasterxml.jackson.databind.ser.std.ToStringSerializer;

import io.swagger.v3.oas.annotations.media.Schema;
import lombok.Data;

/** 本地上传结果。 */
@Data
@Schema(description = "本地上传结果")
public class PersonalDocUploadResultVO {

    /** 以字符串输出，避免大 ID 在 JavaScript 中丢精度 */
    @JsonSerialize(using = ToStringSerializer.class)
    @Schema(description = "新文档ID")
    private Long docId;

    @Schema(description = "存储路径")
    private String storeKey;

    @Schema(description = "文件名")
    private String fileName;

    /**
     * Upper-case extension, so a file uploaded as report.pdf reports PDF.
     */
    @Schema(description = "文件类型（扩展名大写）")
    private String fileType;

    @Schema(description = "文件大小（字节）")
    private Long fileSize;
}
