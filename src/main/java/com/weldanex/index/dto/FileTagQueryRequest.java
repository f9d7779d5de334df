/*
 * Names exactly one file and one tag for adding or removing a single tag link.
 */
package com.weldanex.index.dto;

import io.swagger.v3.oas.annotations.media.Schema;
import jakarta.validation.constraints.NotNull;
import lombok.Data;

/**
 * 单个文件-标签关联请求（添加/移除）。
 */
@Data
@Schema(description = "文件标签关联请求")
public class FileTagQueryRequest {

    @NotNull(message = "文件ID不能为空")
    @Schema(description = "文件ID", requiredMode = Schema.RequiredMode.REQUIRED)
    private Long fileId;

    @NotNull(message = "标签ID不能为空")
    @Schema(description = "标签ID", requiredMode = Schema.RequiredMode.REQUIRED)
    private Long tagId;
}
