/*
 * Records one action taken on a personal document or folder as a row of personal_doc_log: who
 * acted, from which IP, when, the action code and a JSON detail text. The row has no auto-filled
 * timestamps, no update audit fields and no delete flag, so the caller must set actionTime.
 */
package com.weldanex.index.entity;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;

import java.time.LocalDateTime;

/**
 * 个人文档变更记录
 * 映射数据库表 {@code personal_doc_log}
 */
@TableName("personal_doc_log")
public class PersonalDocLog {

    /** 主键：ASSIGN_ID（雪花算法） */
    @TableId(type = IdType.ASSIGN_ID)
    private Long id;

    /** 操作用户 ID */
    private String userId;

    /** 文档 ID */
    private Long docId;

    /** 目录 ID */
    private Long folderId;

    /** 操作类型（PersonalDocActionType 编码） */
    private String actionType;

    /** 操作 IP */
    private String actionIp;

    /** 操作时间 */
    private LocalDateTime actionTime;

    /** 操作详情（JSON 文本） */
    private String actionDetail;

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

    public Long getDocId() {
        return docId;
    }

    public void setDocId(Long docId) {
        this.docId = docId;
    }

    public Long getFolderId() {
        return folderId;
    }

    public void setFolderId(Long folderId) {
        this.folderId = folderId;
    }

    public String getActionType() {
        return actionType;
    }

    /**
     * Holds the PersonalDocActionType code as text and stores it without checking it against the
     * enum.
     */
    public void setActionType(String actionType) {
        this.actionType = actionType;
    }

    public String getActionIp() {
        return actionIp;
    }

    public void setActionIp(String actionIp) {
        this.actionIp = actionIp;
    }

    public LocalDateTime getActionTime() {
        return actionTime;
    }

    public void setActionTime(LocalDateTime actionTime) {
        this.actionTime = actionTime;
    }

    public String getActionDetail() {
        return actionDetail;
    }

    /**
     * Kept as a String. Nothing here parses or validates the JSON, so a malformed detail is stored
     * as given.
     */
    public void setActionDetail(String actionDetail) {
        this.actionDetail = actionDetail;
    }
}
