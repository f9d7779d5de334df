/*
 * Holds one annotation found on a page of a file. It stores the annotation's type and subtype, its
 * text, author details, visibility and colour, a bounding box, approval and lock flags, and two
 * JSON columns kept as raw text. It is tied to its file by fileId and to its page by the 1-based
 * pageIndex. There are no auto-filled timestamps, and createTimeAnnot is set only by callers.
 */
package com.weldanex.index.entity;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;

import java.time.LocalDateTime;

/**
 * 文件批注标记
 * 映射数据库表 {@code files_annotation}
 */
@TableName("files_annotation")
public class FilesAnnotation {

    /** 主键：ASSIGN_ID（雪花算法） */
    @TableId(type = IdType.ASSIGN_ID)
    private Long id;

    /** 文件 ID */
    private Long fileId;

    /** 所在页码（从 1 开始） */
    private Integer pageIndex;

    /** 批注类型 */
    private String annotType;

    /** 批注子类型 */
    private String annotSubtype;

    /** 批注文本 */
    private String contentText;

    /** 批注人姓名 */
    private String creatorName;

    /** 批注人科室 */
    private String creatorDept;

    /** 批注自身的创建时间 */
    private LocalDateTime createTimeAnnot;

    /** 是否可见 */
    private Boolean isVisible;

    /** 颜色 */
    private String color;

    /** 外框 x 坐标 */
    private Double bboxX;

    /** 外框 y 坐标 */
    private Double bboxY;

    /** 外框宽度 */
    private Double bboxWidth;

    /** 外框高度 */
    private Double bboxHeight;

    /** 富内容（JSON 文本） */
    private String richContent;

    /** 审批状态：APPROVED / REJECTED */
    private String approvalStatus;

    /** 是否已审批通过 */
    private Boolean isApproved;

    /** 是否锁定（表单字段） */
    private Boolean isLocked;

    /** 扩展数据（JSON 文本） */
    private String extraData;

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

    public Integer getPageIndex() {
        return pageIndex;
    }

    /**
     * Page numbers start at 1, so code that walks pages by a 0-based list index must add 1, for
     * example index 0 becomes page 1.
     */
    public void setPageIndex(Integer pageIndex) {
        this.pageIndex = pageIndex;
    }

    public String getAnnotType() {
        return annotType;
    }

    public void setAnnotType(String annotType) {
        this.annotType = annotType;
    }

    public String getAnnotSubtype() {
        return annotSubtype;
    }

    public void setAnnotSubtype(String annotSubtype) {
        this.annotSubtype = annotSubtype;
    }

    public String getContentText() {
        return contentText;
    }

    public void setContentText(String contentText) {
        this.contentText = contentText;
    }

    public String getCreatorName() {
        return creatorName;
    }

    public void setCreatorName(String creatorName) {
        this.creatorName = creatorName;
    }

    public String getCreatorDept() {
        return creatorDept;
    }

    public void setCreatorDept(String creatorDept) {
        this.creatorDept = creatorDept;
    }

    public LocalDateTime getCreateTimeAnnot() {
        return createTimeAnnot;
    }

    /**
     * This field has no fill annotation, so the framework never sets it. Only an explicit call
     * here gives it a value.
     */
    public void setCreateTimeAnnot(LocalDateTime createTimeAnnot) {
        this.createTimeAnnot = createTimeAnnot;
    }

    public Boolean getIsVisible() {
        return isVisible;
    }

    public void setIsVisible(Boolean isVisible) {
        this.isVisible = isVisible;
    }

    public String getColor() {
        return color;
    }

    public void setColor(String color) {
        this.color = color;
    }

    public Double getBboxX() {
        return bboxX;
    }

    /**
     * The four box values are independent Doubles. The box spans x to x + width and y to y +
     * height, so x 10.0 with width 20.0 covers 10.0 to 30.0.
     */
    public void setBboxX(Double bboxX) {
        this.bboxX = bboxX;
    }

    public Double getBboxY() {
        return bboxY;
    }

    public void setBboxY(Double bboxY) {
        this.bboxY = bboxY;
    }

    public Double getBboxWidth() {
        return bboxWidth;
    }

    public void setBboxWidth(Double bboxWidth) {
        this.bboxWidth = bboxWidth;
    }

    public Double getBboxHeight() {
        return bboxHeight;
    }

    public void setBboxHeight(Double bboxHeight) {
        this.bboxHeight = bboxHeight;
    }

    public String getRichContent() {
        return richContent;
    }

    /**
     * The value is stored as plain text. Nothing here parses or checks the JSON, so whatever
     * string is passed is saved.
     */
    public void setRichContent(String richContent) {
        this.richContent = richContent;
    }

    public String getApprovalStatus() {
        return approvalStatus;
    }

    public void setApprovalStatus(String approvalStatus) {
        this.approvalStatus = approvalStatus;
    }

    public Boolean getIsApproved() {
        return isApproved;
    }

    /**
     * isApproved and approvalStatus are set separately, so nothing here keeps them in agreement.
     * For example, approvalStatus can be REJECTED while isApproved is true.
     */
    public void setIsApproved(Boolean isApproved) {
        this.isApproved = isApproved;
    }

    public Boolean getIsLocked() {
        return isLocked;
    }

    public void setIsLocked(Boolean isLocked) {
        this.isLocked = isLocked;
    }

    public String getExtraData() {
        return extraData;
    }

    public void setExtraData(String extraData) {
        this.extraData = extraData;
    }

    public Integer getDeleted() {
        return deleted;
    }

    public void setDeleted(Integer deleted) {
        this.deleted = deleted;
    }
}
