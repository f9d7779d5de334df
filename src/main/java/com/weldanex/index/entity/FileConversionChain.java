/*
 * Records one node in a chain of file conversions. Each node holds the file it produced (fileId),
 * the file it came from (parentFileId, null at the root), its event, its conversion type and
 * converter, and its status, duration and output size. Rows are linked to each other only through
 * file IDs, so a chain is walked by following parentFileId back until a node has no parent. The
 * entity is returned in API responses as it is, and its three Long IDs are written to JSON as
 * strings.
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
 * 文件转换链路
 * 映射数据库表 {@code file_conversion_chain}
 * 作为接口响应直接返回，Long 类型的 ID 序列化为字符串，避免前端 JavaScript 丢失精度
 */
@TableName("file_conversion_chain")
public class FileConversionChain {

    /** 主键：ASSIGN_ID（雪花算法） */
    @TableId(type = IdType.ASSIGN_ID)
    @JsonSerialize(using = ToStringSerializer.class)
    private Long id;

    /** 本节点产出的文件 ID */
    @JsonSerialize(using = ToStringSerializer.class)
    private Long fileId;

    /** 来源文件 ID，根节点（原始上传）为 null */
    @JsonSerialize(using = ToStringSerializer.class)
    private Long parentFileId;

    /** 所属索引事件 ID */
    private String eventId;

    /** 转换类型（ConvertTypeEnums 编码） */
    private String convertType;

    /** 转换器 */
    private String converter;

    /** 链路状态：PENDING / RUNNING / SUCCESS / FAILED */
    private String chainStatus;

    /** 是否终端节点 */
    private Boolean isTerminal;

    /** 转换耗时（毫秒） */
    private Integer durationMs;

    /** 产出大小（字节） */
    private Long outputSize;

    /** 错误详情 */
    private String errorDetail;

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

    public Long getParentFileId() {
        return parentFileId;
    }

    /**
     * Null marks the root node. Because of ToStringSerializer, a non-null value such as
     * 1790000000000000001 appears in JSON as the string "1790000000000000001", while null stays
     * JSON null.
     */
    public void setParentFileId(Long parentFileId) {
        this.parentFileId = parentFileId;
    }

    public String getEventId() {
        return eventId;
    }

    public void setEventId(String eventId) {
        this.eventId = eventId;
    }

    public String getConvertType() {
        return convertType;
    }

    /**
     * This takes the code string, not the enum itself, so nothing here stops a value that is not
     * one of the enum's codes from being stored.
     */
    public void setConvertType(String convertType) {
        this.convertType = convertType;
    }

    public String getConverter() {
        return converter;
    }

    public void setConverter(String converter) {
        this.converter = converter;
    }

    public String getChainStatus() {
        return chainStatus;
    }

    public void setChainStatus(String chainStatus) {
        this.chainStatus = chainStatus;
    }

    /**
     * Because the accessor is named getIsTerminal, Jackson exposes the property as isTerminal
     * rather than terminal. Renaming the accessor changes the JSON field name.
     */
    public Boolean getIsTerminal() {
        return isTerminal;
    }

    public void setIsTerminal(Boolean isTerminal) {
        this.isTerminal = isTerminal;
    }

    public Integer getDurationMs() {
        return durationMs;
    }

    public void setDurationMs(Integer durationMs) {
        this.durationMs = durationMs;
    }

    public Long getOutputSize() {
        return outputSize;
    }

    /**
     * outputSize is a Long, so sizes above 2 GB fit. It has no ToStringSerializer, so it is
     * written to JSON as a number, not a string.
     */
    public void setOutputSize(Long outputSize) {
        this.outputSize = outputSize;
    }

    public String getErrorDetail() {
        return errorDetail;
    }

    public void setErrorDetail(String errorDetail) {
        this.errorDetail = errorDetail;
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
