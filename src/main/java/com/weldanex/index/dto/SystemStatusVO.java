/*
 * Dashboard system status. It covers four areas (service, database, storage, ES sync), each
 * reported as a status string plus an explanatory message, and storage also carries a usage
 * percentage. Each pair is set independently, so a new area would follow the same
 * status-plus-message pattern.
 */
package com.weldanex.index.dto;

import io.swagger.v3.oas.annotations.media.Schema;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.io.Serializable;

/**
 * 仪表盘系统状态。
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
@Schema(description = "系统状态")
public class SystemStatusVO implements Serializable {

    private static final long serialVersionUID = 1L;

    @Schema(description = "服务状态")
    private String serviceStatus;

    @Schema(description = "服务状态说明")
    private String serviceMessage;

    @Schema(description = "数据库状态")
    private String dbStatus;

    @Schema(description = "数据库状态说明")
    private String dbMessage;

    @Schema(description = "存储状态")
    private String storageStatus;

    @Schema(description = "存储状态说明")
    private String storageMessage;

    @Schema(description = "存储使用率（百分比）")
    private Double storageUsagePercent;

    @Schema(description = "ES 同步状态")
    private String esSyncStatus;

    @Schema(description = "ES 同步状态说明")
    private String esSyncMessage;
}
