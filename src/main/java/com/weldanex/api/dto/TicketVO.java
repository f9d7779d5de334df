/*
 * Is the access ticket returned by the reading service: ticket ID, document ID, expiry as epoch
 * milliseconds and lifetime in seconds. Note the different units of the two time fields.
 */
package com.weldanex.api.dto;

import io.swagger.v3.oas.annotations.media.Schema;

import lombok.Data;
import lombok.NoArgsConstructor;

import java.io.Serializable;

/**
 * 阅读服务创建的访问票据。
 */
@Schema(description = "访问票据")
@Data
@NoArgsConstructor
public class TicketVO implements Serializable {

    private static final long serialVersionUID = 1L;

    @Schema(description = "票据ID")
    private String ticketId;

    @Schema(description = "文档ID")
    private String docId;

    @Schema(description = "过期时间（毫秒时间戳）")
    private Long expireAt;

    @Schema(description = "有效期（秒）")
    private Long ttlSeconds;
}
