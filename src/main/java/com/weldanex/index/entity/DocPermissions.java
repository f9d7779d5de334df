/*
 * Maps doc_permissions with only its ID column. MyBatis-Plus generates the ID on insert when it is
 * null. Unlike the other entities, this ID is written to JSON as a number, not a string.
 */
package com.weldanex.index.entity;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;

/**
 * 文档权限
 * 映射数据库表 {@code doc_permissions}
 */
@TableName("doc_permissions")
public class DocPermissions {

    /** 主键：ASSIGN_ID（雪花算法） */
    @TableId(type = IdType.ASSIGN_ID)
    private Long id;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }
}
