/*
 * Returned after a document is archived. It pairs the string business ID with the numeric index
 * and file keys so the caller can look it up either way.
 */
package com.weldanex.index.dto;

import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.fasterxml.jackson.databind.ser.std.ToStringSerializer;

import io.swagger.v3.oas.annotations.media.Schema;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 文档归档结果VO
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
@Schema(description = "文档归档结果")
public class DocumentResultVO {

    /**
     * A string UUID, unlike indexId and fileId, which are numeric keys sent as strings.
     */
    @Schema(description = "文档业务ID（UUID）")
    private String docId;

    @Schema(description = "归档状态（如 ARCHIVED）")
    private String archiveStatus;

    /**
     * Sent as a string so JavaScript keeps the full 64-bit value.
     */
    @JsonSerialize(using = ToStringSerializer.class)
    @Schema(description = "文档索引ID（files_index.id）", type = "string")
    private Long indexId;

    @JsonSerialize(using = ToStringSerializer.class)
    @Schema(description = "文件ID（files_info.id）", type = "string")
    private Long fileId;
}
