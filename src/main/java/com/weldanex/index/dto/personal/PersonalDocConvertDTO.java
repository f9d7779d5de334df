package com.weldanex.index.dto.personal;

import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.fasterxml.jackson.databind.ser.std.ToStringSerializer;

import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.NotNull;

import lombok.Data;

/**
 * 文档格式转换入参
 */
@Data
public class PersonalDocConvertDTO {

    /** 源文档 ID */
    @NotNull(message = "文档ID不能为空")
    @JsonSerialize(using = ToStringSerializer.class)
    private Long docId;

    /** 目标格式 */
    @NotBlank(message = "目标格式不能为空")
    private String targetFormat;

    /** 是否包含批注（默认包含） */
    private Boolean includeAnnotations = true;
}
