/*
 * Maps one row of personal_doc_task, a per-user document job whose taskType is CONVERT or MERGE
 * according to the field comment. The row records the source documents as JSON text, the target
 * format, a 0-100 progress value and a status code, and once a job finishes it records its output
 * as a store key, a file name, a size in bytes and the folder the output goes to. MyBatis-Plus
 * assigns the id on insert with ASSIGN_ID, and createTime is marked for insert-time fill. Unlike
 * the tag and folder entities, deleted has no @TableLogic, so MyBatis-Plus does not filter on it
 * automatically.
 */
package com.weldanex.index.entity;

import com.baomidou.mybatisplus.annotation.FieldFill;
import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableField;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;

import java.time.LocalDateTime;

/**
 * 个人文档处理任务
 * 映射数据库表 {@code personal_doc_task}
 */
@TableName("personal_doc_task")
public class PersonalDocTask {

    /** 主键：ASSIGN_ID（雪花算法） */
    @TableId(type = IdType.ASSIGN_ID)
    private Long id;

    /** 所属用户 ID */
    private String userId;

    /** 任务类型：CONVERT / MERGE */
    private String taskType;

    /** 任务状态（PersonalTaskStatus 编码） */
    private String taskStatus;

    /** 源文档 ID 列表（JSON 数组文本） */
    private String sourceDocIds;

    /** 目标格式 */
    private String targetFormat;

    /** 进度（0-100） */
    private Integer progress;

    /** 产出文件存放目录 ID */
    private Long folderId;

    /** 创建人 */
    private String createBy;

    /** 过期时间 */
    private LocalDateTime expireTime;

    /** 错误信息 */
    private String errorMsg;

    /** 产出文件存储键 */
    private String outputStoreKey;

    /** 产出文件名 */
    private String outputFileName;

    /** 产出文件大小（字节） */
    private Long outputFileSize;

    /** 创建时间，插入时自动填充 */
    @TableField(fill = FieldFill.INSERT)
    private LocalDateTime createTime;

    /** 删除标记：0-正常，1-已删除 */
    private Integer deleted;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getTaskType() {
        return taskType;
    }

    public void setTaskType(String taskType) {
        this.taskType = taskType;
    }

    public String getTaskStatus() {
        return taskStatus;
    }

    public void setTaskStatus(String taskStatus) {
        this.taskStatus = taskStatus;
    }

    /**
     * Returns the raw JSON array text, such as "[101,102]" for two documents; parsing it into IDs
     * is left to the caller.
     */
    public String getSourceDocIds() {
        return sourceDocIds;
    }

    /**
     * Takes already serialized JSON text; the entity neither checks nor converts the format.
     */
    public void setSourceDocIds(String sourceDocIds) {
        this.sourceDocIds = sourceDocIds;
    }

    public String getTargetFormat() {
        return targetFormat;
    }

    public void setTargetFormat(String targetFormat) {
        this.targetFormat = targetFormat;
    }

    /**
     * Progress is stored as given; the 0-100 range from the field comment is not enforced here.
     */
    public Integer getProgress() {
        return progress;
    }

    public void setProgress(Integer progress) {
        this.progress = progress;
    }

    public Long getFolderId() {
        return folderId;
    }

    public void setFolderId(Long folderId) {
        this.folderId = folderId;
    }

    public String getCreateBy() {
        return createBy;
    }

    public void setCreateBy(String createBy) {
        this.createBy = createBy;
    }

    /**
     * expireTime is only stored here; nothing in this class acts on it once it has passed.
     */
    public LocalDateTime getExpireTime() {
        return expireTime;
    }

    public void setExpireTime(LocalDateTime expireTime) {
        this.expireTime = expireTime;
    }

    public String getErrorMsg() {
        return errorMsg;
    }

    public void setErrorMsg(String errorMsg) {
        this.errorMsg = errorMsg;
    }

    /**
     * The store key locates the produced file in storage; it stays null until a task writes
     * output.
     */
    public String getOutputStoreKey() {
        return outputStoreKey;
    }

    public void setOutputStoreKey(String outputStoreKey) {
        this.outputStoreKey = outputStoreKey;
    }

    public String getOutputFileName() {
        return outputFileName;
    }

    public void setOutputFileName(String outputFileName) {
        this.outputFileName = outputFileName;
    }

    /**
     * Size in bytes of the produced file, kept as a Long so it can exceed the int range.
     */
    public Long getOutputFileSize() {
        return outputFileSize;
    }

    public void setOutputFileSize(Long outputFileSize) {
        this.outputFileSize = outputFileSize;
    }

    public LocalDateTime getCreateTime() {
        return createTime;
    }

    public void setCreateTime(LocalDateTime createTime) {
        this.createTime = createTime;
    }

    public Integer getDeleted() {
        return deleted;
    }

    public void setDeleted(Integer deleted) {
        this.deleted = deleted;
    }
}
