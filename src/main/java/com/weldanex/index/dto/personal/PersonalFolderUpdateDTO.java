/*
 * Partial update of a folder's own attributes. Every field is optional and none is validated, so a
 * body with all fields null leaves the folder as it was.
 */
package com.weldanex.index.dto.personal;

import io.swagger.v3.oas.annotations.media.Schema;
import lombok.Data;

/**
 * 修改目录请求体（不支持改父目录）。
 * 为 null 的字段不修改；folderName 为空白时不改名。
 */
@Data
@Schema(description = "修改目录请求")
public class PersonalFolderUpdateDTO {

    @Schema(description = "新目录名称（同级不可重名）")
    private String folderName;

    @Schema(description = "排序号")
    private Integer sortOrder;

    @Schema(description = "图标")
    private String icon;

    @Schema(description = "备注")
    private String remark;
}
