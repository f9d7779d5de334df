/*
 * Maps one row of sync_logs, a record of one DB-to-Elasticsearch sync attempt for a file. The row
 * holds the source and target systems, the operation, a hash of the payload, the status, the
 * duration in milliseconds, the error detail and the operator (SYSTEM, SCHEDULER or MQ_EVENT
 * according to the field comment). MyBatis-Plus assigns only the id, through ASSIGN_ID. The entity
 * has no timestamp fill and no logical-delete column, so rows are written as plain records.
 */
package com.weldanex.index.entity;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;

/**
 * DB→ES 同步进度追踪
 * 映射数据库表 {@code sync_logs}
 */
@TableName("sync_logs")
public class SyncLogs {

    /** 主键：ASSIGN_ID（雪花算法） */
    @TableId(type = IdType.ASSIGN_ID)
    private Long id;

    /** 文件 ID */
    private Long fileId;

    /** 来源系统 */
    private String sourceSystem;

    /** 目标系统 */
    private String targetSystem;

    /** 操作 */
    private String operation;

    /** 载荷哈希 */
    private String payloadHash;

    /** 状态 */
    private String status;

    /** 耗时（毫秒） */
    private Integer durationMs;

    /** 错误详情 */
    private String errorDetail;

    /** 操作方（SYSTEM / SCHEDULER / MQ_EVENT） */
    private String operatorId;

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

    public String getSourceSystem() {
        return sourceSystem;
    }

    public void setSourceSystem(String sourceSystem) {
        this.sourceSystem = sourceSystem;
    }

    public String getTargetSystem() {
        return targetSystem;
    }

    public void setTargetSystem(String targetSystem) {
        this.targetSystem = targetSystem;
    }

    public String getOperation() {
        return operation;
    }

    public void setOperation(String operation) {
        this.operation = operation;
    }

    /**
     * The entity stores the hash text as given; it does not compute the hash itself.
     */
    public String getPayloadHash() {
        return payloadHash;
    }

    public void setPayloadHash(String payloadHash) {
        this.payloadHash = payloadHash;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    /**
     * Stored as an Integer of milliseconds, so it holds up to about 24.8 days (2,147,483,647 ms)
     * before it overflows.
     */
    public Integer getDurationMs() {
        return durationMs;
    }

    public void setDurationMs(Integer durationMs) {
        this.durationMs = durationMs;
    }

    public String getErrorDetail() {
        return errorDetail;
    }

    public void setErrorDetail(String errorDetail) {
        this.errorDetail = errorDetail;
    }

    /**
     * Despite the name, the field comment gives category values such as SCHEDULER here, not a user
     * ID.
     */
    public String getOperatorId() {
        return operatorId;
    }

    public void setOperatorId(String operatorId) {
        this.operatorId = operatorId;
    }
}
