/*
 * Exposes one Elasticsearch sync log entry. It records which target was synced, into which index
 * and document, with which action and status. It also keeps retry and error details, a snapshot
 * hash and version, and two timing measures.
 */
package com.weldanex.index.dto;

import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.fasterxml.jackson.databind.ser.std.ToStringSerializer;

import io.swagger.v3.oas.annotations.media.Schema;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.time.LocalDateTime;

/**
 * ES同步日志VO
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
@Schema(description = "ES同步日志")
public class EsSyncLogVO {

    /**
     * Log and target IDs are sent as strings so JavaScript keeps the full 64-bit values.
     */
    @JsonSerialize(using = ToStringSerializer.class)
    @Schema(description = "日志ID", type = "string")
    private Long id;

    @Schema(description = "目标类型")
    private String targetType;

    @JsonSerialize(using = ToStringSerializer.class)
    @Schema(description = "目标ID", type = "string")
    private Long targetId;

    /**
     * A string event ID, matching the string eventId returned at file registration.
     */
    @Schema(description = "事件ID")
    private String eventId;

    @Schema(description = "ES索引名")
    private String esIndex;

    @Schema(description = "ES文档ID")
    private String esDocId;

    @Schema(description = "同步动作")
    private String syncAction;

    /**
     * Plain strings, not an enum, so an unlisted status value passes through unchanged.
     */
    @Schema(description = "同步状态（PENDING / SUCCESS / FAILED / SKIPPED）")
    private String syncStatus;

    /**
     * A Short, so counts stay within the short range of at most 32767.
     */
    @Schema(description = "重试次数")
    private Short retryCount;

    @Schema(description = "最近一次错误信息")
    private String lastError;

    /**
     * Hash and version of the content snapshot that this sync entry refers to.
     */
    @Schema(description = "快照哈希")
    private String snapshotHash;

    @Schema(description = "快照版本")
    private Integer snapshotVersion;

    /**
     * Two separate millisecond measures, one for processing and one for the Elasticsearch
     * response, each of which may be null.
     */
    @Schema(description = "处理耗时（毫秒）")
    private Integer processDurationMs;

    @Schema(description = "ES响应耗时（毫秒）")
    private Integer esResponseMs;

    @Schema(description = "创建时间")
    private LocalDateTime createTime;

    @Schema(description = "更新时间")
    private LocalDateTime updateTime;
}
