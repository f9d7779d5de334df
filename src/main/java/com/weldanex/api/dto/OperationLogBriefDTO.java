/*
 * One row of the recent-operations list returned by the operation log service.
 */
package com.weldanex.api.dto;

import io.swagger.v3.oas.annotations.media.Schema;

import lombok.Data;
import lombok.NoArgsConstructor;

import java.io.Serializable;

/**
 * 最近操作日志的摘要。
 */
@Schema(description = "操作日志摘要")
@Data
@NoArgsConstructor
public class OperationLogBriefDTO implements Serializable {

    private static final long serialVersionUID = 1L;

    @Schema(description = "操作人")
    private String operatorName;

    @Schema(description = "业务类型")
    private String businessType;

    @Schema(description = "操作标题")
    private String title;

    /**
     * Already formatted text, unlike the LocalDateTime operTime in OperationLogDTO, and the
     * address field here is named ip rather than operIp.
     */
    @Schema(description = "操作时间（yyyy-MM-dd HH:mm:ss）")
    private String operateTime;

    @Schema(description = "操作 IP")
    private String ip;
}
