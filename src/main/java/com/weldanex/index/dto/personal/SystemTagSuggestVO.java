/*
 * Autocomplete entry for system tags. category lets the client group suggestions, and code, name
 * and color match the fields of a tag request item.
 */
package com.weldanex.index.dto.personal;

import io.swagger.v3.oas.annotations.media.Schema;
import lombok.Data;

/** 系统标签联想项。 */
@Data
@Schema(description = "系统标签联想项")
public class SystemTagSuggestVO {

    @Schema(description = "标签编码")
    private String code;

    @Schema(description = "标签名称")
    private String name;

    @Schema(description = "标签颜色")
    private String color;

    @Schema(description = "标签分类")
    private String category;
}
