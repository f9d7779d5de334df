/*
 * Represents one indexing event for a source file. It is keyed by a string ID that the caller
 * supplies rather than one the framework generates. It carries the operator, the org and group
 * scope, an overall status and two progress counters. Unlike most tables here it has no createTime
 * field, and it keeps a soft-delete flag in deleted.
 */
package com.weldanex.index.entity;

import com.baomidou.mybatisplus.annotation.FieldFill;
import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableField;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;

import java.time.LocalDateTime;

/**
 * 文件索引事件
 * 映射数据库表 {@code file_index_event}
 */
@TableName("file_index_event")
public class FileIndexEvent {

    /** 主键：事件 ID（UUID），由调用方在插入前设置 */
    @TableId(type = IdType.INPUT)
    private String eventId;

    /** 源文件 ID */
    private Long sourceFileId;

    /** 操作人 ID */
    private Long operatorId;

    /** 操作人姓名 */
    private String operatorName;

    /** 机构 ID */
    private Long orgId;

    /** 群组 ID */
    private Long groupId;

    /** 事件状态：REGISTERED / COMPLETED / PARTIAL / FAILED */
    private String eventStatus;

    /** 文件总数 */
    private Integer totalFiles;

    /** 已转换数 */
    private Integer convertedCount;

    /** 错误信息 */
    private String errorMessage;

    /** 删除标记：0-正常，1-已删除 */
    private Integer deleted;

    /** 更新时间，插入和更新时自动填充 */
    @TableField(fill = FieldFill.INSERT_UPDATE)
    private LocalDateTime updateTime;

    public String getEventId() {
        return eventId;
    }

    /**
     * With IdType.INPUT, MyBatis-Plus generates nothing, so this setter must be called with the
     * event ID before insert. A null value here goes into the insert as a null key.
     */
    public void setEventId(String eventId) {
        this.eventId = eventId;
    }

    public Long getSourceFileId() {
        return sourceFileId;
    }

    public void setSourceFileId(Long sourceFileId) {
        this.sourceFileId = sourceFileId;
    }

    public Long getOperatorId() {
        return operatorId;
    }

    public void setOperatorId(Long operatorId) {
        this.operatorId = operatorId;
    }

    public String getOperatorName() {
        return operatorName;
    }

    public void setOperatorName(String operatorName) {
        this.operatorName = operatorName;
    }

    public Long getOrgId() {
        return orgId;
    }

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }

    public Long getGroupId() {
        return groupId;
    }

    public void setGroupId(Long groupId) {
        this.groupId = groupId;
    }

    public String getEventStatus() {
        return eventStatus;
    }

    public void setEventStatus(String eventStatus) {
        this.eventStatus = eventStatus;
    }

    public Integer getTotalFiles() {
        return totalFiles;
    }

    /**
     * totalFiles and convertedCount are set on their own. For example, 5 and 3 describe an event
     * with two files not yet converted. Nothing here keeps convertedCount at or below totalFiles.
     */
    public void setTotalFiles(Integer totalFiles) {
        this.totalFiles = totalFiles;
    }

    public Integer getConvertedCount() {
        return convertedCount;
    }

    public void setConvertedCount(Integer convertedCount) {
        this.convertedCount = convertedCount;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    public Integer getDeleted() {
        return deleted;
    }

    /**
     * The field is an Integer, so on a newly built object it is null, not 0, until it is set.
     */
    public void setDeleted(Integer deleted) {
        this.deleted = deleted;
    }

    public LocalDateTime getUpdateTime() {
        return updateTime;
    }

    public void setUpdateTime(LocalDateTime updateTime) {
        this.updateTime = updateTime;
    }
}
