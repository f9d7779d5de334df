/*
 * Links one file to one tag as a row of files_tag_relation and copies the tag's code, name and
 * category onto the row, so a file's tags can be listed without reading files_tags. When tagId is
 * null, only those copied values identify the tag. The row has a creation time but no update time.
 * Its deleted column has no @TableLogic, so MyBatis-Plus neither filters on it nor sets it, and
 * queries must test it themselves. Ids go out as JSON strings.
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
 * 文件标签关联
 * 映射数据库表 {@code files_tag_relation}
 * 作为接口响应直接返回，Long 类型的 ID 序列化为字符串，避免前端 JavaScript 丢失精度
 */
@TableName("files_tag_relation")
public class FilesTagRelation {

    /** 主键：ASSIGN_ID（雪花算法） */
    @TableId(type = IdType.ASSIGN_ID)
    @JsonSerialize(using = ToStringSerializer.class)
    private Long id;

    /** 文件 ID */
    @JsonSerialize(using = ToStringSerializer.class)
    private Long fileId;

    /** 标签 ID（files_tags.id），自动打标时可为 null */
    @JsonSerialize(using = ToStringSerializer.class)
    private Long tagId;

    /** 标签编码 */
    private String tagCode;

    /** 标签名称 */
    private String tagName;

    /** 标签分类 */
    private String tagCategory;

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

    public Long getFileId() {
        return fileId;
    }

    public void setFileId(Long fileId) {
        this.fileId = fileId;
    }

    public Long getTagId() {
        return tagId;
    }

    /**
     * The copied tagCode, tagName and tagCategory are separate fields, so setting a new tagId
     * leaves them unchanged, and they must be updated alongside it.
     */
    public void setTagId(Long tagId) {
        this.tagId = tagId;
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

    public String getTagCategory() {
        return tagCategory;
    }

    public void setTagCategory(String tagCategory) {
        this.tagCategory = tagCategory;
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

    /**
     * A plain column, so MyBatis-Plus delete methods remove the row outright rather than setting
     * this flag.
     */
    public void setDeleted(Integer deleted) {
        this.deleted = deleted;
    }
}
