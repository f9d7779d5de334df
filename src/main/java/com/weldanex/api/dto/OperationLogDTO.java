/*
 * Full operation log entry posted to the operation log service. OperationLogMappers fills it field
 * by field from an audit record.
 */
package com.weldanex.api.dto;

import com.fasterxml.jackson.annotation.JsonFormat;

import io.swagger.v3.oas.annotations.media.Schema;

import lombok.Data;
import lombok.NoArgsConstructor;

import java.io.Serializable;
import java.time.LocalDateTime;

/**
 * 操作日志（写入操作日志服务）。
 */
@Schema(description = "操作日志")
@Data
@NoArgsConstructor
public class OperationLogDTO implements Serializable {

    private static final long serialVersionUID = 1L;

    @Schema(description = "操作标题")
    private String title;

    /**
     * Plain string; the listed values are not enforced.
     */
    @Schema(description = "业务类型：INSERT/UPDATE/DELETE/EXPORT/IMPORT/QUERY/LOGIN/OTHER")
    private String businessType;

    @Schema(description = "操作人ID")
    private String operatorId;

    @Schema(description = "操作人")
    private String operatorName;

    @Schema(description = "操作 IP")
    private String operIp;

    @Schema(description = "操作时间（yyyy-MM-dd HH:mm:ss）")
    @JsonFormat(pattern = "yyyy-MM-dd HH:mm:ss")
    private LocalDateTime operTime;

    @Schema(description = "方法名")
    private String method;

    @Schema(description = "HTTP 方法")
    private String requestMethod;

    @Schema(description = "请求地址")
    private String requestUrl;

    @Schema(description = "请求参数（JSON）")
    private String operParam;

    /**
     * Integer code copied unchanged from the audit record.
     */
    @Schema(description = "执行状态（与审计记录一致）")
    private Integer status;

    @Schema(description = "错误信息")
    private String errorMsg;

    /**
     * Duration in milliseconds, so 1500 means 1.5 seconds.
     */
    @Schema(description = "耗时（毫秒）")
    private Long costTime;
}
