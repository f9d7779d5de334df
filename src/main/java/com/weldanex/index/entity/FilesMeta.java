/*
 * Stores one metadata entry of a file as a row of files_meta, named by metaKey and tied to a file
 * through fileId and to a file-type record through fileTypeId. Jackson writes id, fileId and
 * fileTypeId as strings. A snowflake value such as 1800000000000000000 is above JavaScript's
 * Number.MAX_SAFE_INTEGER of 9007199254740991, so as a string it arrives unchanged instead of
 * rounded. The two timestamps are left for MyBatis-Plus to fill.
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
 * 文件元数据
 * 映射数据库表 {@code files_meta}
 * 作为接口响应直接返回，Long 类型的 ID 序列化为字符串，避免前端 JavaScript 丢失精度
 */
@TableName("files_meta")
public class FilesMeta {

    /** 主键：ASSIGN_ID（雪花算法） */
    @TableId(type = IdType.ASSIGN_ID)
    @JsonSerialize(using = ToStringSerializer.class)
    private Long id;

    /** 文件 ID */
    @JsonSerialize(using = ToStringSerializer.class)
    private Long fileId;

    /** 文件类型记录 ID */
    @JsonSerialize(using = ToStringSerializer.class)
    private Long fileTypeId;

    /** 元数据键（如 doc_meta、doc_id） */
    private String metaKey;

    /** 元数据内容（JSON 或纯文本） */
    private String metaData;

    /** 内容类型：JSON / STRING */
    private String metaDataType;

    /** 创建时间，插入时自动填充 */
    @TableField(fill = FieldFill.INSERT)
    private LocalDateTime createTime;

    /** 更新时间，插入和更新时自动填充 */
    @TableField(fill = FieldFill.INSERT_UPDATE)
    private LocalDateTime updateTime;

    /**
     * Null on a new entity until insert. With ASSIGN_ID, MyBatis-Plus generates the id when it is
     * null and writes it back onto this object, so the id can be read right after the insert call.
     */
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

    public String getMetaKey() {
        return metaKey;
    }

    public void setMetaKey(String metaKey) {
        this.metaKey = metaKey;
    }

    public String getMetaData() {
        return metaData;
    }

    /**
     * Stored as free text. Nothing here checks that it parses as JSON or that it agrees with
     * metaDataType, so callers must set both together.
     */
    public void setMetaData(String metaData) {
        this.metaData = metaData;
    }

    public String getMetaDataType() {
        return metaDataType;
    }

    public void setMetaDataType(String metaDataType) {
        this.metaDataType = metaDataType;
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
