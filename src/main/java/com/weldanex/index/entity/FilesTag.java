/*
 * Defines one tag in a tree of tags stored in files_tags. tagParentId points at the parent row,
 * while tagDepth and tagFullPath hold the tag's position as plain values that callers must keep in
 * step with the parent. Because deleted carries @TableLogic, MyBatis-Plus turns its delete calls
 * into an update of that column and adds a not-deleted condition to its generated queries, so
 * removed tags also vanish from lookups by id. Unlike FilesMeta and FilesTagRelation, this class's
 * ids are written to JSON as numbers, not strings.
 */
package com.weldanex.index.entity;

import com.baomidou.mybatisplus.annotation.FieldFill;
import com.baomidou.mybatisplus.annotation.FieldStrategy;
import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableField;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableLogic;
import com.baomidou.mybatisplus.annotation.TableName;

import java.time.LocalDateTime;

/**
 * 标签定义
 * 映射数据库表 {@code files_tags}
 */
@TableName("files_tags")
public class FilesTag {

    /** 主键：ASSIGN_ID（雪花算法） */
    @TableId(type = IdType.ASSIGN_ID)
    private Long id;

    /** 标签编码 */
    private String tagCode;

    /** 标签名称 */
    private String tagName;

    /** 标签颜色 */
    private String tagColor;

    /** 标签分类 */
    private String tagCategory;

    /** 描述 */
    private String description;

    /** 是否系统标签 */
    private Boolean isSystem;

    /** 父标签 ID，根标签为 null；更新时 null 也写入（移到根级时清空父级） */
    @TableField(updateStrategy = FieldStrategy.ALWAYS)
    private Long tagParentId;

    /** 层级深度，根为 0 */
    private Integer tagDepth;

    /** 完整路径 */
    private String tagFullPath;

    /** 创建时间，插入时自动填充 */
    @TableField(fill = FieldFill.INSERT)
    private LocalDateTime createTime;

    /** 更新时间，插入和更新时自动填充 */
    @TableField(fill = FieldFill.INSERT_UPDATE)
    private LocalDateTime updateTime;

    /** 删除标记：0-正常，1-已删除；逻辑删除，查询自动排除已删除标签 */
    @TableLogic
    private Integer deleted;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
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

    public String getTagCategory() {
        return tagCategory;
    }

    public void setTagCategory(String tagCategory) {
        this.tagCategory = tagCategory;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    /**
     * Boxed Boolean, so it can be null. Unboxing it directly, as in if (tag.getIsSystem()), throws
     * NullPointerException, while Boolean.TRUE.equals(tag.getIsSystem()) treats null as false.
     */
    public Boolean getIsSystem() {
        return isSystem;
    }

    public void setIsSystem(Boolean isSystem) {
        this.isSystem = isSystem;
    }

    public Long getTagParentId() {
        return tagParentId;
    }

    /**
     * Because of the ALWAYS update strategy, updateById writes this column even when it is null.
     * An update entity built with only the changed fields therefore clears the parent and moves
     * the tag to the root, so set this field on every update.
     */
    public void setTagParentId(Long tagParentId) {
        this.tagParentId = tagParentId;
    }

    public Integer getTagDepth() {
        return tagDepth;
    }

    /**
     * Nothing here derives the depth from the parent. Moving a tag from depth 0 to under a depth-1
     * parent means setting depth 2 and a new tagFullPath by hand, and its descendants' depths
     * shift by the same amount.
     */
    public void setTagDepth(Integer tagDepth) {
        this.tagDepth = tagDepth;
    }

    public String getTagFullPath() {
        return tagFullPath;
    }

    public void setTagFullPath(String tagFullPath) {
        this.tagFullPath = tagFullPath;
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

    public Integer getDeleted() {
        return deleted;
    }

    public void setDeleted(Integer deleted) {
        this.deleted = deleted;
    }
}
