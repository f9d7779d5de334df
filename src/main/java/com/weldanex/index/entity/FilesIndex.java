/*
 * Holds the main index record for a document. It points to a stored file and records the owner,
 * creator, org and group, the title, category, visibility and department, a publication status,
 * and the state and time of the last search-index sync. The entity is returned from APIs directly,
 * so all six Long IDs are written to JSON as strings. status and syncStatus are separate fields,
 * so the document's lifecycle and its sync state change independently.
 */
package com.weldanex.index.entity;

import com.baomidou.mybatisplus.annotation.FieldFill;
import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableField;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;

import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.fasterxml.jackson.databind.ser.std.ToStringSerializer;

import java.time.LocalDateTime;

/**
 * 文档索引（文件主表）
 * 映射数据库表 {@code files_index}
 * 作为接口响应直接返回，Long 类型的 ID 序列化为字符串，避免前端 JavaScript 丢失精度
 */
@TableName("files_index")
public class FilesIndex {

    /** 主键：ASSIGN_ID（雪花算法） */
    @TableId(type = IdType.ASSIGN_ID)
    @JsonSerialize(using = ToStringSerializer.class)
    private Long id;

    /** 文件 ID（files_info.id） */
    @JsonSerialize(using = ToStringSerializer.class)
    private Long fileId;

    /** 所有者 ID（index_users.id） */
    @JsonSerialize(using = ToStringSerializer.class)
    private Long ownerId;

    /** 机构 ID（index_orgs.id） */
    @JsonSerialize(using = ToStringSerializer.class)
    private Long orgId;

    /** 群组 ID（index_groups.id） */
    @JsonSerialize(using = ToStringSerializer.class)
    private Long groupId;

    /** 创建人 ID（index_users.id） */
    @JsonSerialize(using = ToStringSerializer.class)
    private Long creatorId;

    /** 文档标题 */
    private String docTitle;

    /** 文档分类 */
    private String docCategory;

    /** 可见性 */
    private String visibility;

    /** 科室编码 */
    private String deptCode;

    /** 状态：DRAFT / PUBLISHED / DELETED */
    private String status;

    /** ES 同步状态 */
    private String syncStatus;

    /** ES 同步时间 */
    private LocalDateTime syncTime;

    /** 创建时间，插入时自动填充 */
    @TableField(fill = FieldFill.INSERT)
    private LocalDateTime createTime;

    /** 更新时间，插入和更新时自动填充 */
    @TableField(fill = FieldFill.INSERT_UPDATE)
    private LocalDateTime updateTime;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Long getFileId() {
        return fileId;
    }

    /**
     * This value is the FilesInfo row's id. In these mappings the two tables are linked only by
     * this number.
     */
    public void setFileId(Long fileId) {
        this.fileId = fileId;
    }

    /**
     * ownerId and creatorId are separate fields, and nothing here ties them together.
     */
    public Long getOwnerId() {
        return ownerId;
    }

    public void setOwnerId(Long ownerId) {
        this.ownerId = ownerId;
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

    public Long getCreatorId() {
        return creatorId;
    }

    public void setCreatorId(Long creatorId) {
        this.creatorId = creatorId;
    }

    public String getDocTitle() {
        return docTitle;
    }

    public void setDocTitle(String docTitle) {
        this.docTitle = docTitle;
    }

    public String getDocCategory() {
        return docCategory;
    }

    public void setDocCategory(String docCategory) {
        this.docCategory = docCategory;
    }

    public String getVisibility() {
        return visibility;
    }

    public void setVisibility(String visibility) {
        this.visibility = visibility;
    }

    public String getDeptCode() {
        return deptCode;
    }

    public void setDeptCode(String deptCode) {
        this.deptCode = deptCode;
    }

    public String getStatus() {
        return status;
    }

    /**
     * DELETED is a status value, not a removed row. This table has no deleted flag, unlike
     * files_info, so filtering out deleted documents means checking status.
     */
    public void setStatus(String status) {
        this.status = status;
    }

    public String getSyncStatus() {
        return syncStatus;
    }

    /**
     * This field holds only the current sync state of the document. Individual sync attempts are
     * recorded as separate rows in EsSyncLog.
     */
    public void setSyncStatus(String syncStatus) {
        this.syncStatus = syncStatus;
    }

    public LocalDateTime getSyncTime() {
        return syncTime;
    }

    /**
     * syncTime has no fill annotation, unlike updateTime, so it changes only when code sets it.
     */
    public void setSyncTime(LocalDateTime syncTime) {
        this.syncTime = syncTime;
    }

    public LocalDateTime getCreateTime() {
        return createTime;
    }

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
