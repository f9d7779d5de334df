/*
 * Holds one row of es_sync_log, which records an attempt to push a target, identified by
 * targetType and targetId, into a search index document named by esIndex and esDocId. The class is
 * a plain mutable bean, and MyBatis-Plus reads and writes its fields through the accessors. On
 * insert the framework generates id when it is null and fills the two timestamps through its fill
 * mechanism. Status, action and type are free strings, so nothing here checks that syncStatus is
 * one of the four listed values.
 */
package com.weldanex.index.entity;

import com.baomidou.mybatisplus.annotation.FieldFill;
import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableField;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;

import java.time.LocalDateTime;

/**
 * ES 同步日志
 * 映射数据库表 {@code es_sync_log}
 */
@TableName("es_sync_log")
public class EsSyncLog {

    /** 主键：ASSIGN_ID（雪花算法） */
    @TableId(type = IdType.ASSIGN_ID)
    private Long id;

    /** 目标类型 */
    private String targetType;

    /** 目标 ID */
    private Long targetId;

    /** 事件 ID */
    private String eventId;

    /** ES 索引名 */
    private String esIndex;

    /** ES 文档 ID */
    private String esDocId;

    /** 同步动作 */
    private String syncAction;

    /** 同步状态：PENDING / SUCCESS / FAILED / SKIPPED */
    private String syncStatus;

    /** 重试次数 */
    private Short retryCount;

    /** 最近一次错误信息 */
    private String lastError;

    /** 快照哈希 */
    private String snapshotHash;

    /** 快照版本 */
    private Integer snapshotVersion;

    /** 处理耗时（毫秒） */
    private Integer processDurationMs;

    /** ES 响应耗时（毫秒） */
    private Integer esResponseMs;

    /** 创建时间，插入时自动填充 */
    @TableField(fill = FieldFill.INSERT)
    private LocalDateTime createTime;

    /** 更新时间，插入和更新时自动填充 */
    @TableField(fill = FieldFill.INSERT_UPDATE)
    private LocalDateTime updateTime;

    public Long getId() {
        return id;
    }

    /**
     * If id is left null before insert, ASSIGN_ID generates a 64-bit numeric key. A value set here
     * is inserted as given.
     */
    public void setId(Long id) {
        this.id = id;
    }

    public String getTargetType() {
        return targetType;
    }

    public void setTargetType(String targetType) {
        this.targetType = targetType;
    }

    public Long getTargetId() {
        return targetId;
    }

    public void setTargetId(Long targetId) {
        this.targetId = targetId;
    }

    public String getEventId() {
        return eventId;
    }

    /**
     * The event ID is a plain string, the same type as the string key eventId of FileIndexEvent.
     */
    public void setEventId(String eventId) {
        this.eventId = eventId;
    }

    public String getEsIndex() {
        return esIndex;
    }

    public void setEsIndex(String esIndex) {
        this.esIndex = esIndex;
    }

    public String getEsDocId() {
        return esDocId;
    }

    public void setEsDocId(String esDocId) {
        this.esDocId = esDocId;
    }

    public String getSyncAction() {
        return syncAction;
    }

    public void setSyncAction(String syncAction) {
        this.syncAction = syncAction;
    }

    public String getSyncStatus() {
        return syncStatus;
    }

    public void setSyncStatus(String syncStatus) {
        this.syncStatus = syncStatus;
    }

    public Short getRetryCount() {
        return retryCount;
    }

    /**
     * The field is a Short, so the count tops out at 32767. Adding to a null count needs a null
     * check first, because unboxing null throws NullPointerException.
     */
    public void setRetryCount(Short retryCount) {
        this.retryCount = retryCount;
    }

    public String getLastError() {
        return lastError;
    }

    /**
     * This keeps only the latest error text. Each call replaces the previous value rather than
     * appending to it.
     */
    public void setLastError(String lastError) {
        this.lastError = lastError;
    }

    public String getSnapshotHash() {
        return snapshotHash;
    }

    public void setSnapshotHash(String snapshotHash) {
        this.snapshotHash = snapshotHash;
    }

    public Integer getSnapshotVersion() {
        return snapshotVersion;
    }

    public void setSnapshotVersion(Integer snapshotVersion) {
        this.snapshotVersion = snapshotVersion;
    }

    public Integer getProcessDurationMs() {
        return processDurationMs;
    }

    /**
     * The duration is stored as Integer milliseconds, which caps at 2,147,483,647 ms (about 24.8
     * days). An elapsed long must be narrowed before it is set, for example (int) (end - start).
     */
    public void setProcessDurationMs(Integer processDurationMs) {
        this.processDurationMs = processDurationMs;
    }

    public Integer getEsResponseMs() {
        return esResponseMs;
    }

    public void setEsResponseMs(Integer esResponseMs) {
        this.esResponseMs = esResponseMs;
    }

    public LocalDateTime getCreateTime() {
        return createTime;
    }

    /**
     * createTime is filled only on insert, while updateTime is filled on both insert and update.
     * After an update, only updateTime is refreshed by the fill.
     */
    public void setCreateTime(LocalDateTime createTime) {
        this.createTime = createTime;
    }

    public LocalDateTime getUpdateTime() {
        return updateTime;
    }

    public void setUpdateTime(LocalDateTime updateTime) {
        this.updateTime = updateTime;
    }
}
