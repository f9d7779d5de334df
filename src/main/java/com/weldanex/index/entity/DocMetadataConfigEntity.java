/*
 * Maps one row of doc_metadata_config, which describes one metadata field: its key, category,
 * type, format, validation rules, and its required, searchable and enabled flags. MyBatis-Plus
 * assigns the ID on insert and fills both timestamps, so callers normally leave those unset. The
 * class is also returned as-is in responses.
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
 * 文档元数据字段配置
 * 映射数据库表 {@code doc_metadata_config}
 * 作为接口响应直接返回，Long 类型的 ID 序列化为字符串，避免前端 JavaScript 丢失精度
 */
@TableName("doc_metadata_config")
public class DocMetadataConfigEntity {

    /** 主键：ASSIGN_ID（雪花算法） */
    @TableId(type = IdType.ASSIGN_ID)
    @JsonSerialize(using = ToStringSerializer.class)
    private Long id;

    /** 字段键名 */
    private String fieldKey;

    /** 字段分类（base 为基础字段，所有分类共用） */
    private String category;

    /** 字段类型（如 date、number、string） */
    private String fieldType;

    /** 数据格式（如日期格式） */
    private String dataFormat;

    /** 校验规则（JSON 文本） */
    private String validationRules;

    /** 是否必填：1-必填 */
    private Integer required;

    /** 是否可检索：1-可检索 */
    private Integer searchable;

    /** 排序号（升序） */
    private Integer sort;

    /** 状态：1-启用 */
    private Integer status;

    /** 创建时间，插入时自动填充 */
    @TableField(fill = FieldFill.INSERT)
    private LocalDateTime createTime;

    /** 更新时间，插入和更新时自动填充 */
    @TableField(fill = FieldFill.INSERT_UPDATE)
    private LocalDateTime updateTime;

    /**
     * Null until MyBatis-Plus assigns a snowflake ID during insert; an ID set beforehand is kept.
     */
    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getFieldKey() {
        return fieldKey;
    }

    public void setFieldKey(String fieldKey) {
        this.fieldKey = fieldKey;
    }

    /**
     * Because base fields are shared, a category's full field set is its own rows plus the base
     * rows.
     */
    public String getCategory() {
        return category;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public String getFieldType() {
        return fieldType;
    }

    public void setFieldType(String fieldType) {
        this.fieldType = fieldType;
    }

    public String getDataFormat() {
        return dataFormat;
    }

    public void setDataFormat(String dataFormat) {
        this.dataFormat = dataFormat;
    }

    /**
     * Raw JSON text. Nothing here parses or checks it, so whatever string is set is stored as
     * given.
     */
    public String getValidationRules() {
        return validationRules;
    }

    public void setValidationRules(String validationRules) {
        this.validationRules = validationRules;
    }

    /**
     * Boxed flag where only 1 has a stated meaning. A row read with a null here is distinct from
     * one holding 0.
     */
    public Integer getRequired() {
        return required;
    }

    public void setRequired(Integer required) {
        this.required = required;
    }

    public Integer getSearchable() {
        return searchable;
    }

    public void setSearchable(Integer searchable) {
        this.searchable = searchable;
    }

    public Integer getSort() {
        return sort;
    }

    public void setSort(Integer sort) {
        this.sort = sort;
    }

    /**
     * Same pattern as required: only 1 is defined as enabled, and null is possible for an unset
     * column.
     */
    public Integer getStatus() {
        return status;
    }

    public void setStatus(Integer status) {
        this.status = status;
    }

    /**
     * FieldFill.INSERT only takes effect through a MyBatis-Plus MetaObjectHandler. This setter
     * remains for rows read back from the table.
     */
    public LocalDateTime getCreateTime() {
        return createTime;
    }

    public void setCreateTime(LocalDateTime createTime) {
        this.createTime = createTime;
    }

    /**
     * Filled on both insert and update, so it follows the latest write made through MyBatis-Plus.
     */
    public LocalDateTime getUpdateTime() {
        return updateTime;
    }

    public void setUpdateTime(LocalDateTime updateTime) {
        this.updateTime = updateTime;
    }
}
