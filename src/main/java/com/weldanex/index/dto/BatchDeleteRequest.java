/*
 * Carries the list of file IDs to delete in one batch request.
 */
package com.weldanex.index.dto;

import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.fasterxml.jackson.databind.ser.std.ToStringSerializer;

import io.swagger.v3.oas.annotations.media.Schema;

import lombok.Data;

import java.util.List;

/**
 * 批量删除文档请求
 */
@Data
@Schema(description = "批量删除文档请求")
public class BatchDeleteRequest {

    /**
     * contentUsing applies the string serializer to each list element on output; it does not
     * change how incoming numbers are read.
     */
    @JsonSerialize(contentUsing = ToStringSerializer.class)
    @Schema(description = "待删除的文件ID列表（files_info.id），单次最多 200 个")
    private List<Long> fileIds;
}
