/*
 * Body for creating a folder. Only folderName is validated. The rule that names are unique among
 * siblings is not checked by any annotation here.
 */
package com.weldanex.index.dto.personal;

import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.fasterxml.jackson.databind.ser.std.ToStringSerializer;

import io.swagger.v3.oas.annotations.media.Schema;
import jakarta.validation.constraints.NotBlank;
import lombok.Data;

/** 新建目录请求体。 */
@Data
@Schema(description = "新建目录请求")
public class PersonalFolderCreateDTO {

    /** 父目录 ID；null 或 0 表示挂到根目录下 */
    @JsonSerialize(using = ToStringSerializer.class)
    @Schema(description = "父目录ID（null 或 0 表示根目录）")
    private Long parentId;

    @NotBlank(message = "目录名称不能为空")
    @Schema(description = "目录名称（同级不可重名）", requiredMode = Schema.RequiredMode.REQUIRED)
    private String folderName;

    /** 未传时按 0 保存 */
    @Schema(description = "排序号（默认 0）")
    private Integer sortOrder;

    @Schema(description = "图标")
    private String icon;

    @Schema(description = "备注")
    private String remark;
}
