/*
 * Stores one custom field value for a file as a name and value pair, both kept as text.
 * fieldDataType records whether the text holds a string or a number. Each row is tied to a file
 * and to a file type record, so one file can have many rows.
 */
package com.weldanex.index.entity;

import com.baomidou.mybatisplus.annotation.FieldFill;
import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableField;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;

import java.time.LocalDateTime;

/**
 * 文件自定义数据
 * 映射数据库表 {@code files_data}
 */
@TableName("files_data")
public class FilesData {

    /** 主键：ASSIGN_ID（雪花算法） */
    @TableId(type = IdType.ASSIGN_ID)
    private Long id;

    /** 文件 ID */
    private Long fileId;

    /** 文件类型记录 ID */
    private Long fileTypeId;

    /** 字段名 */
    private String fieldName;

    /** 字段值 */
    private String fieldData;

    /** 字段值类型：STRING / NUMBER */
    private String fieldDataType;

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

    public void setFileId(Long fileId) {
        this.fileId = fileId;
    }

    public Long getFileTypeId() {
        return fileTypeId;
    }

    public void setFileTypeId(Long fileTypeId) {
        this.fileTypeId = fileTypeId;
    }

    public String getFieldName() {
        return fieldName;
    }

    public void setFieldName(String fieldName) {
        this.fieldName = fieldName;
    }

    public String getFieldData() {
        return fieldData;
    }

    /**
     * The value is always text, so a NUMBER field such as 12.5 is stored as "12.5" and must be
     * parsed when it is read. Nothing here checks that fieldData parses when fieldDataType is
     * NUMBER.
     */
    public void setFieldData(String fieldData) {
        this.fieldData = fieldData;
    }

    public String getFieldDataType() {
        return fieldDataType;
    }

    public void setFieldDataType(String fieldDataType) {
        this.fieldDataType = fieldDataType;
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
