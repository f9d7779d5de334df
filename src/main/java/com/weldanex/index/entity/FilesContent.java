/*
 * Holds one page of extracted content for a file. It stores the page text, an optional embedding
 * vector, extraction and OCR results, page flags and counts, and preview links. The vector column
 * is read and written through VectorTypeHandler with JDBC type OTHER. The non-column field
 * distance carries a score from a vector search query next to the row. The row is linked to a
 * files_type record by fileTypeId, and it is returned in API responses with its three IDs written
 * as JSON strings.
 */
package com.weldanex.index.entity;

import com.baomidou.mybatisplus.annotation.FieldFill;
import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableField;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;

import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.fasterxml.jackson.databind.ser.std.ToStringSerializer;
import com.weldanex.index.config.VectorTypeHandler;

import java.math.BigDecimal;
import java.time.LocalDateTime;

import org.apache.ibatis.type.JdbcType;

/**
 * 文件切片内容（按页）
 * 映射数据库表 {@code files_content}
 * 配置 {@code autoResultMap = true} 使字段的 typeHandler 在查询结果映射中生效
 * 作为接口响应直接返回，Long 类型的 ID 序列化为字符串，避免前端 JavaScript 丢失精度
 */
@TableName(value = "files_content", autoResultMap = true)
public class FilesContent {

    /** 主键：ASSIGN_ID（雪花算法） */
    @TableId(type = IdType.ASSIGN_ID)
    @JsonSerialize(using = ToStringSerializer.class)
    private Long id;

    /** 文件 ID */
    @JsonSerialize(using = ToStringSerializer.class)
    private Long fileId;

    /** 文件类型记录 ID（files_type.id） */
    @JsonSerialize(using = ToStringSerializer.class)
    private Long fileTypeId;

    /** 页码（从 1 开始） */
    private Integer pageIndex;

    /** 页面文本 */
    private String pageContent;

    /** 向量类型 */
    private String vectorType;

    /** 页面向量（PostgreSQL vector 类型） */
    @TableField(typeHandler = VectorTypeHandler.class, jdbcType = JdbcType.OTHER)
    private Float[] pageVector;

    /** 抽取状态：PENDING / DONE / FAILED */
    private String extractStatus;

    /** 抽取方式 */
    private String extractMethod;

    /** 抽取错误信息 */
    private String extractError;

    /** 抽取时间 */
    private LocalDateTime extractTime;

    /** 文本长度 */
    private Integer textLength;

    /** OCR 文本 */
    private String ocrText;

    /** OCR 置信度 */
    private BigDecimal ocrConfidence;

    /** 是否空白页 */
    private Boolean isBlankPage;

    /** 是否含批注 */
    private Boolean hasAnnotation;

    /** 批注数 */
    private Integer annotationCount;

    /** 是否含印章/签名 */
    private Boolean hasSignature;

    /** 印章/签名数 */
    private Integer signatureCount;

    /** 缩略图地址 */
    private String thumbnailUrl;

    /** 预览地址 */
    private String previewUrl;

    /** 删除标记：0-正常，1-已删除 */
    private Integer deleted;

    /** 创建时间，插入时自动填充 */
    @TableField(fill = FieldFill.INSERT)
    private LocalDateTime createTime;

    /** 更新时间，插入和更新时自动填充 */
    @TableField(fill = FieldFill.INSERT_UPDATE)
    private LocalDateTime updateTime;

    /** 向量检索时的余弦距离（查询别名 distance，非表字段） */
    @TableField(exist = false)
    private Double distance;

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

    public Integer getPageIndex() {
        return pageIndex;
    }

    public void setPageIndex(Integer pageIndex) {
        this.pageIndex = pageIndex;
    }

    public String getPageContent() {
        return pageContent;
    }

    public void setPageContent(String pageContent) {
        this.pageContent = pageContent;
    }

    public String getVectorType() {
        return vectorType;
    }

    public void setVectorType(String vectorType) {
        this.vectorType = vectorType;
    }

    /**
     * This returns the stored array itself, not a copy, so changing an element changes this
     * entity's vector. The elements are boxed Float, so each element can be null.
     */
    public Float[] getPageVector() {
        return pageVector;
    }

    /**
     * The reference passed in is kept as it is. jdbcType OTHER, together with the handler, is what
     * lets a Float[] be bound to the PostgreSQL vector column, which has no standard JDBC mapping.
     */
    public void setPageVector(Float[] pageVector) {
        this.pageVector = pageVector;
    }

    public String getExtractStatus() {
        return extractStatus;
    }

    public void setExtractStatus(String extractStatus) {
        this.extractStatus = extractStatus;
    }

    public String getExtractMethod() {
        return extractMethod;
    }

    public void setExtractMethod(String extractMethod) {
        this.extractMethod = extractMethod;
    }

    public String getExtractError() {
        return extractError;
    }

    public void setExtractError(String extractError) {
        this.extractError = extractError;
    }

    public LocalDateTime getExtractTime() {
        return extractTime;
    }

    public void setExtractTime(LocalDateTime extractTime) {
        this.extractTime = extractTime;
    }

    /**
     * textLength is stored separately from pageContent. Nothing here recomputes it when
     * setPageContent is called, so a caller that changes the text must also update this field.
     */
    public Integer getTextLength() {
        return textLength;
    }

    public void setTextLength(Integer textLength) {
        this.textLength = textLength;
    }

    public String getOcrText() {
        return ocrText;
    }

    public void setOcrText(String ocrText) {
        this.ocrText = ocrText;
    }

    /**
     * BigDecimal keeps the confidence exactly as it is stored. For example, 0.87 stays 0.87
     * instead of becoming the nearest binary double.
     */
    public BigDecimal getOcrConfidence() {
        return ocrConfidence;
    }

    public void setOcrConfidence(BigDecimal ocrConfidence) {
        this.ocrConfidence = ocrConfidence;
    }

    public Boolean getIsBlankPage() {
        return isBlankPage;
    }

    public void setIsBlankPage(Boolean isBlankPage) {
        this.isBlankPage = isBlankPage;
    }

    public Boolean getHasAnnotation() {
        return hasAnnotation;
    }

    /**
     * hasAnnotation and annotationCount are separate fields, and nothing here derives the flag
     * from the count. A count of 2 with the flag set to false is therefore possible.
     */
    public void setHasAnnotation(Boolean hasAnnotation) {
        this.hasAnnotation = hasAnnotation;
    }

    public Integer getAnnotationCount() {
        return annotationCount;
    }

    public void setAnnotationCount(Integer annotationCount) {
        this.annotationCount = annotationCount;
    }

    public Boolean getHasSignature() {
        return hasSignature;
    }

    /**
     * The signature flag and signatureCount follow the same pattern as the annotation pair. Each
     * one is set on its own.
     */
    public void setHasSignature(Boolean hasSignature) {
        this.hasSignature = hasSignature;
    }

    public Integer getSignatureCount() {
        return signatureCount;
    }

    public void setSignatureCount(Integer signatureCount) {
        this.signatureCount = signatureCount;
    }

    public String getThumbnailUrl() {
        return thumbnailUrl;
    }

    public void setThumbnailUrl(String thumbnailUrl) {
        this.thumbnailUrl = thumbnailUrl;
    }

    public String getPreviewUrl() {
        return previewUrl;
    }

    public void setPreviewUrl(String previewUrl) {
        this.previewUrl = previewUrl;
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

    /**
     * A smaller cosine distance means the vectors are closer. The field is null for rows loaded by
     * ordinary queries, because it is not a column. Only a query that selects a column aliased
     * distance fills it.
     */
    public Double getDistance() {
        return distance;
    }

    /**
     * Because the field is marked exist = false, this value is left out of every insert and update
     * SQL that MyBatis-Plus builds.
     */
    public void setDistance(Double distance) {
        this.distance = distance;
    }
}
