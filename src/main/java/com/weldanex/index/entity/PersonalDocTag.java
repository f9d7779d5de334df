/*
 * Maps one row of the personal_doc_tag table, linking a user's document (docId) to a tag, with the
 * tag's code, name and color stored on the same row. MyBatis-Plus generates the id on insert
 * through ASSIGN_ID, and createTime is marked for insert-time fill. Because deleted carries
 * @TableLogic, MyBatis-Plus generated queries leave out rows flagged as deleted, and its delete
 * calls set the flag instead of removing the row. The class has only plain accessors and does no
 * validation.
 */
package com.weldanex.index.entity;

import com.baomidou.mybatisplus.annotation.FieldFill;
import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableField;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableLogic;
import com.baomidou.mybatisplus.annotation.TableName;

import java.time.LocalDateTime;

/**
 * 个人文档标签关联
 * 映射数据库表 {@code personal_doc_tag}
 */
@TableName("personal_doc_tag")
public class PersonalDocTag {

    /** 主键：ASSIGN_ID（雪花算法） */
    @TableId(type = IdType.ASSIGN_ID)
    private Long id;

    /** 所属用户 ID */
    private String userId;

    /** 文档 ID */
    private Long docId;

    /** 标签编码 */
    private String tagCode;

    /** 标签名称 */
    private String tagName;

    /** 标签颜色 */
    private String tagColor;

    /** 创建时间，插入时自动填充 */
    @TableField(fill = FieldFill.INSERT)
    private LocalDateTime createTime;

    /** 逻辑删除标记：0-正常，1-已删除 */
    @TableLogic
    private Integer deleted;

    public Long getId() {
        return id;
    }

    /**
     * A non-null id set before insert is kept, because ASSIGN_ID generates a value only when the
     * id is null.
     */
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

    public String getTagCode() {
        return tagCode;
    }

    public void setTagCode(String tagCode) {
        this.tagCode = tagCode;
    }

    public String getTagName() {
        return tagName;
    }

    public void setTagName(String tagName) {
        this.tagName = tagName;
    }

    public String getTagColor() {
        return tagColor;
    }

    public void setTagColor(String tagColor) {
        this.tagColor = tagColor;
    }

    public LocalDateTime getCreateTime() {
        return createTime;
    }

    public void setCreateTime(LocalDateTime createTime) {
        this.createTime = createTime;
    }

    /**
     * Per the field comment, 0 means normal and 1 means deleted; a row set to 1 no longer appears
     * in MyBatis-Plus wrapper queries.
     */
    public Integer getDeleted() {
        return deleted;
    }

    public void setDeleted(Integer deleted) {
        this.deleted = deleted;
    }
}
