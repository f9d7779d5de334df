/*
 * Request body listing the document IDs to package together for batch download.
 */
package com.weldanex.index.dto.personal;

import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.fasterxml.jackson.databind.ser.std.ToStringSerializer;

import jakarta.validation.constraints.NotEmpty;

import lombok.Data;

import java.util.List;

/**
 * 批量打包下载入参
 */
@Data
public class PersonalDocBatchDownloadDTO {

    /**
     * Null or empty lists fail validation; each ID is written as a JSON string.
     */
    @NotEmpty(message = "文档ID列表不能为空")
    @JsonSerialize(contentUsing = ToStringSerializer.class)
    private List<Long> docIds;
}
