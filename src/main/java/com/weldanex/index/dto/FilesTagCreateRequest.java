/*
 * Carries the fields for creating or editing a tag. Code and name are required. The parent ID only
 * counts when a tag is created.
 */
package com.weldanex.index.dto;

import io.swagger.v3.oas.annotations.media.Schema;
import jakarta.validation.constraints.NotBlank;
import lombok.Data;

/**
 * 标签新增/修改请求。
 * 修改时 tagParentId 不生效（改父级走移动接口）。
 */
@Data
@Schema(description = "标签新增/修改请求")
public class FilesTagCreateRequest {

    @NotBlank(message = "标签编码不能为空")
    @Schema(description = "标签编码（全局唯一）", requiredMode = Schema.RequiredMode.REQUIRED)
    private String tagCode;

    @NotBlank(message = "标签名称不能为空")
    @Schema(description = "标签名称", requiredMode = Schema.RequiredMode.REQUIRED)
    private String tagName;

    @Schema(description = "标签颜色")
    private String tagColor;

    @Schema(description = "标签分类")
    private String tagCategory;

    @Schema(description = "标签描述")
    private String description;

    /**
     * Boxed Boolean, so an omitted value arrives as null rather than false.
     */
    @Schema(description = "是否系统标签")
    private Boolean isSystem;

    /**
     * Ignored on edit, so sending a different parent here does not move the tag.
     */
    @Schema(description = "父级标签ID，为空表示根标签（仅新增时生效）")
    private Long tagParentId;
}
