/*
 * Returns the outcome of a file registration: the new file and index keys, the event ID and
 * status, and the echoed name and title.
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
 * 文件索引注册结果VO
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
@Schema(description = "文件索引注册结果")
public class FileRegisterResultVO {

    /**
     * Keys are sent as strings so JavaScript keeps the full 64-bit values.
     */
    @JsonSerialize(using = ToStringSerializer.class)
    @Schema(description = "文件ID（files_info.id）", type = "string")
    private Long fileId;

    @JsonSerialize(using = ToStringSerializer.class)
    @Schema(description = "文档索引ID（files_index.id）", type = "string")
    private Long indexId;

    /**
     * Already a string, so no serializer is needed.
     */
    @Schema(description = "索引事件ID（file_index_event.event_id）")
    private String eventId;

    @Schema(description = "文件名称")
    private String fileName;

    @Schema(description = "文档标题")
    private String docTitle;

    /**
     * A plain string, such as REGISTERED.
     */
    @Schema(description = "事件状态（如 REGISTERED）")
    private String eventStatus;
}
