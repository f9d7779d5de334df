/*
 * Maps one row of sync_es_tasks, a queued job that syncs one file (fileId) into a target
 * Elasticsearch index. The row holds the status (PENDING, SYNCING, SUCCESS or FAILED according to
 * the field comment), a retry counter with its limit, the last error, and the last and next
 * scheduled sync times. MyBatis-Plus assigns only the id, through ASSIGN_ID; this entity declares
 * no insert fill and no logical-delete column. All retry and scheduling logic lies outside this
 * class.
 */
package com.weldanex.index.entity;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;

import java.time.LocalDateTime;

/**
 * ES 同步任务
 * 映射数据库表 {@code sync_es_tasks}
 */
@TableName("sync_es_tasks")
public class SyncEsTasks {

    /** 主键：ASSIGN_ID（雪花算法） */
    @TableId(type = IdType.ASSIGN_ID)
    private Long id;

    /** 文件 ID */
    private Long fileId;

    /** 同步类型 */
    private String syncType;

    /** 目标索引 */
    private String targetIndex;

    /** 状态：PENDING / SYNCING / SUCCESS / FAILED */
    private String status;

    /** 最大重试次数 */
    private Integer maxRetry;

    /** 已重试次数 */
    private Integer retryCount;

    /** 错误信息 */
    private String errorMessage;

    /** 下次同步时间 */
    private LocalDateTime nextSyncTime;

    /** 最近同步时间 */
    private LocalDateTime lastSyncTime;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Long getFileId() {
        return fileId;
    }

    public void setFileId(Long fileId) {
        this.fileId = fileId;
    }

    public String getSyncType() {
        return syncType;
    }

    public void setSyncType(String syncType) {
        this.syncType = syncType;
    }

    public String getTargetIndex() {
        return targetIndex;
    }

    public void setTargetIndex(String targetIndex) {
        this.targetIndex = targetIndex;
    }

    /**
     * Status is free text here; the four values listed in the field comment are not enforced by
     * the entity.
     */
    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public Integer getMaxRetry() {
        return maxRetry;
    }

    /**
     * maxRetry and retryCount are both nullable Integers, so any comparison between them must
     * handle null before unboxing.
     */
    public void setMaxRetry(Integer maxRetry) {
        this.maxRetry = maxRetry;
    }

    public Integer getRetryCount() {
        return retryCount;
    }

    /**
     * The entity never increments the counter itself; a scheduler has to update it and the next
     * time together on each failure.
     */
    public void setRetryCount(Integer retryCount) {
        this.retryCount = retryCount;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    /**
     * nextSyncTime is when the task is next due to run; this class sets no default and does no
     * scheduling on it.
     */
    public LocalDateTime getNextSyncTime() {
        return nextSyncTime;
    }

    public void setNextSyncTime(LocalDateTime nextSyncTime) {
        this.nextSyncTime = nextSyncTime;
    }

    public LocalDateTime getLastSyncTime() {
        return lastSyncTime;
    }

    public void setLastSyncTime(LocalDateTime lastSyncTime) {
        this.lastSyncTime = lastSyncTime;
    }
}
