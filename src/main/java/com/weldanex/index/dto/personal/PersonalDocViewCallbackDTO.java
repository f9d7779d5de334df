/*
 * Reports how long a reader spent viewing a document. All three fields must be non-null, and docId
 * is written to JSON as a string.
 */
package com.weldanex.index.dto.personal;

import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.fasterxml.jackson.databind.ser.std.ToStringSerializer;

import jakarta.validation.constraints.NotNull;

import lombok.Data;

/** 文档阅览时长回写请求体。 */
@Data
public class PersonalDocViewCallbackDTO {

    @NotNull(message = "文档ID不能为空")
    @JsonSerialize(using = ToStringSerializer.class)
    private Long docId;

    @NotNull(message = "时长不能为空")
    private Integer durationSec;

    /** 阅览会话 ID */
    @NotNull(message = "readerSessionId 不能为空")
    private String readerSessionId;
}
