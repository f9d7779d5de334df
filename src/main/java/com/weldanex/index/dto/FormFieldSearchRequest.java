package com.weldanex.index.dto;

import io.swagger.v3.oas.annotations.media.Schema;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 跨文档表单字段检索请求。
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
@Schema(description = "跨文档表单字段检索请求")
public class FormFieldSearchRequest {

    @Schema(description = "字段名")
    private String fieldName;

    @Schema(description = "字段值关键词")
    private String keyword;

    @Schema(description = "字段类型")
    private String fieldType;

    @Schema(description = "页码（从 1 开始）")
    private Integer page;

    @Schema(description = "每页条数")
    private Integer size;
}
