/*
 * One row of the dashboard's recent-operations list. operationType holds the code that clients can
 * match on, and operationTypeName holds the text they display. Every field is a String, including
 * the time.
 */
package com.weldanex.index.dto;

import io.swagger.v3.oas.annotations.media.Schema;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.io.Serializable;

/**
 * 仪表盘最近操作日志项。
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
@Schema(description = "最近操作日志")
public class OperationLogVO implements Serializable {

    private static final long serialVersionUID = 1L;

    @Schema(description = "操作人")
    private String operator;

    @Schema(description = "操作类型编码")
    private String operationType;

    @Schema(description = "操作类型名称")
    private String operationTypeName;

    @Schema(description = "操作对象")
    private String targetName;

    /** 原样取自操作日志服务 */
    @Schema(description = "操作时间")
    private String operationTime;

    @Schema(description = "IP 地址")
    private String ipAddress;
}
