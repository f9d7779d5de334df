/*
 * Body for moving one folder under another. Bean validation only requires both IDs to be present;
 * it does not check that they differ or that they exist.
 */
package com.weldanex.index.dto.personal;

import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.fasterxml.jackson.databind.ser.std.ToStringSerializer;

import io.swagger.v3.oas.annotations.media.Schema;
import jakarta.validation.constraints.NotNull;
import lombok.Data;

/** 移动目录请求体。 */
@Data
@Schema(description = "移动目录请求")
public class PersonalFolderMoveDTO {

    @NotNull(message = "目录ID不能为空")
    @JsonSerialize(using = ToStringSerializer.class)
    @Schema(description = "要移动的目录ID", requiredMode = Schema.RequiredMode.REQUIRED)
    private Long id;

    @NotNull(message = "目标父目录ID不能为空")
    @JsonSerialize(using = ToStringSerializer.class)
    @Schema(description = "目标父目录ID", requiredMode = Schema.RequiredMode.REQUIRED)
    private Long targetParentId;
}
