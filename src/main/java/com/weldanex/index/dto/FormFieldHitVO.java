package com.weldanex.index.dto;

import io.swagger.v3.oas.annotations.media.Schema;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 表单字段检索命中项。
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
@Schema(description = "表单字段检索命中项")
public class FormFieldHitVO {

    @Schema(description = "文档ID")
    private String docId;

    @Schema(description = "文档标题")
    private String docTitle;

    @Schema(description = "表单字段批注ID")
    private Long annotId;

    @Schema(description = "字段类型")
    private String fieldType;

    @Schema(description = "字段名")
    private String fieldName;

    @Schema(description = "字段值")
    private String text;

    @Schema(description = "页码")
    private Integer pageIndex;

    @Schema(description = "是否锁定")
    private Boolean isLocked;
}
