/*
 * Describes a group that belongs to an organization through orgId, stored in index_groups with a
 * code and a display name. Its place in a hierarchy is given only by depth and fullPath, since no
 * parent id is kept. Nothing here keeps depth and fullPath consistent with each other. The deleted
 * flag is a plain column without @TableLogic, so reads that should skip removed groups must filter
 * on it.
 */
package com.weldanex.index.entity;

import com.baomidou.mybatisplus.annotation.FieldFill;
import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableField;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;

import java.time.LocalDateTime;

/**
 * 群组
 * 映射数据库表 {@code index_groups}
 */
@TableName("index_groups")
public class IndexGroup {

    /** 主键：ASSIGN_ID（雪花算法） */
    @TableId(type = IdType.ASSIGN_ID)
    private Long id;

    /** 所属机构 ID */
    private Long orgId;

    /** 群组编码 */
    private String code;

    /** 群组名称 */
    private String name;

    /** 层级深度 */
    private Integer depth;

    /** 完整路径 */
    private String fullPath;

    /** 删除标记：0-正常，1-已删除 */
    private Integer deleted;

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

    public Long getOrgId() {
        return orgId;
    }

    /**
     * Only the organization's id is held. The organization row is not loaded with the group, and
     * the id is not checked against index_orgs here.
     */
    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Integer getDepth() {
        return depth;
    }

    /**
     * Boxed Integer, so an unset depth is null rather than 0. Nothing here checks it against the
     * number of levels in fullPath.
     */
    public void setDepth(Integer depth) {
        this.depth = depth;
    }

    public String getFullPath() {
        return fullPath;
    }

    public void setFullPath(String fullPath) {
        this.fullPath = fullPath;
    }

    public Integer getDeleted() {
        return deleted;
    }

    public void setDeleted(Integer deleted) {
        this.deleted = deleted;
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
