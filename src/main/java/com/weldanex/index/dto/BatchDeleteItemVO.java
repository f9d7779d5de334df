/*
 * Holds the outcome for one file in a batch delete. There are separate flags for the storage,
 * database and Elasticsearch steps, plus an overall success flag and a message.
 */
package com.weldanex.index.dto;

import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.fasterxml.jackson.databind.ser.std.ToStringSerializer;

import io.swagger.v3.oas.annotations.media.Schema;

import lombok.Data;

/**
 * 单个文档删除结果VO
 */
@Data
@Schema(description = "单个文档删除结果")
public class BatchDeleteItemVO {

    /**
     * Written as a JSON string so 64-bit IDs keep full precision in JavaScript clients.
     */
    @JsonSerialize(using = ToStringSerializer.class)
    @Schema(description = "文件ID（files_info.id）", type = "string")
    private Long fileId;

    @Schema(description = "是否删除成功（库表记录已删除即为成功）")
    private boolean success;

    @Schema(description = "结果说明")
    private String message;

    /**
     * The step flags are primitives, so any step that is never marked stays false.
     */
    @Schema(description = "存储文件是否已删除")
    private boolean storageDeleted;

    @Schema(description = "数据库记录是否已删除")
    private boolean dbDeleted;

    @Schema(description = "ES索引是否已删除")
    private boolean esDeleted;
}
