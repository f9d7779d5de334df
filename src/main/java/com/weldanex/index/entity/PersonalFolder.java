/*
 * Maps one row of personal_folder, a node in a user's folder tree. Each row points to its parent
 * through parentId (0 marks a top-level folder) and also stores its depth in folderLevel and its
 * ancestry in folderPath, with values like "/" or "/12/" according to the field comment.
 * MyBatis-Plus assigns the id with ASSIGN_ID, and createTime is marked for insert-time fill.
 * Because of @TableLogic, a MyBatis-Plus delete only sets deleted, and wrapper queries skip rows
 * that are flagged.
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
 * 个人文件夹
 * 映射数据库表 {@code personal_folder}
 */
@TableName("personal_folder")
public class PersonalFolder {

    /** 主键：ASSIGN_ID（雪花算法） */
    @TableId(type = IdType.ASSIGN_ID)
    private Long id;

    /** 所属用户 ID */
    private String userId;

    /** 父目录 ID，根目录为 0 */
    private Long parentId;

    /** 目录名称 */
    private String folderName;

    /** 目录层级 */
    private Integer folderLevel;

    /** 排序号 */
    private Integer sortOrder;

    /** 目录图标 */
    private String folderIcon;

    /** 备注 */
    private String remark;

    /** 目录路径（如 /、/12/） */
    private String folderPath;

    /** 创建时间，插入时自动填充 */
    @TableField(fill = FieldFill.INSERT)
    private LocalDateTime createTime;

    /** 逻辑删除标记：0-正常，1-已删除 */
    @TableLogic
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

    /**
     * A value of 0 means the folder sits at the root, so 0 is a marker and not the id of a real
     * row.
     */
    public Long getParentId() {
        return parentId;
    }

    public void setParentId(Long parentId) {
        this.parentId = parentId;
    }

    public String getFolderName() {
        return folderName;
    }

    public void setFolderName(String folderName) {
        this.folderName = folderName;
    }

    /**
     * The level is stored as given; nothing here keeps it in step with parentId or folderPath, so
     * code that moves a folder must update all three.
     */
    public Integer getFolderLevel() {
        return folderLevel;
    }

    public void setFolderLevel(Integer folderLevel) {
        this.folderLevel = folderLevel;
    }

    public Integer getSortOrder() {
        return sortOrder;
    }

    /**
     * sortOrder is a plain number stored as given; this class sets no default and does no
     * ordering.
     */
    public void setSortOrder(Integer sortOrder) {
        this.sortOrder = sortOrder;
    }

    public String getFolderIcon() {
        return folderIcon;
    }

    public void setFolderIcon(String folderIcon) {
        this.folderIcon = folderIcon;
    }

    public String getRemark() {
        return remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    /**
     * The path records the ancestor chain as text, so "/12/" points under folder 12; a move must
     * rewrite it along with parentId.
     */
    public String getFolderPath() {
        return folderPath;
    }

    public void setFolderPath(String folderPath) {
        this.folderPath = folderPath;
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
