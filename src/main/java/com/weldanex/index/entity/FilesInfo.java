/*
 * Holds a stored file's descriptive data: its name, code, file type and MIME type, cover image
 * URL, a version number, and the names of who created and last updated it, plus a soft-delete
 * flag. FilesIndex.fileId refers to its id. Unlike FilesIndex, the Long ID here has no
 * ToStringSerializer, so Jackson writes it as a JSON number.
 */
package com.weldanex.index.entity;

import com.baomidou.mybatisplus.annotation.FieldFill;
import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableField;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;

import java.time.LocalDateTime;

/**
 * 文件存储信息
 * 映射数据库表 {@code files_info}
 */
@TableName("files_info")
public class FilesInfo {

    /** 主键：ASSIGN_ID（雪花算法） */
    @TableId(type = IdType.ASSIGN_ID)
    private Long id;

    /** 文件名 */
    private String name;

    /** 文件编号 */
    private String fileCode;

    /** 文件类型 */
    private String fileType;

    /** MIME 类型 */
    private String mimeType;

    /** 封面图地址 */
    private String coverImgUrl;

    /** 版本号 */
    private Integer version;

    /** 创建人 */
    private String createBy;

    /** 更新人 */
    private String updateBy;

    /** 创建时间，插入时自动填充 */
    @TableField(fill = FieldFill.INSERT)
    private LocalDateTime createTime;

    /** 更新时间，插入和更新时自动填充 */
    @TableField(fill = FieldFill.INSERT_UPDATE)
    private LocalDateTime updateTime;

    /** 删除标记：0-正常，1-已删除 */
    private Integer deleted;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getFileCode() {
        return fileCode;
    }

    public void setFileCode(String fileCode) {
        this.fileCode = fileCode;
    }

    public String getFileType() {
        return fileType;
    }

    public void setFileType(String fileType) {
        this.fileType = fileType;
    }

    public String getMimeType() {
        return mimeType;
    }

    public void setMimeType(String mimeType) {
        this.mimeType = mimeType;
    }

    public String getCoverImgUrl() {
        return coverImgUrl;
    }

    public void setCoverImgUrl(String coverImgUrl) {
        this.coverImgUrl = coverImgUrl;
    }

    public Integer getVersion() {
        return version;
    }

    public void setVersion(Integer version) {
        this.version = version;
    }

    public String getCreateBy() {
        return createBy;
    }

    /**
     * createBy and updateBy are strings, not user IDs, and no fill annotation sets them, so the
     * caller must assign each one. updateTime, by contrast, is filled on insert and update.
     */
    public void setCreateBy(String createBy) {
        this.createBy = createBy;
    }

    public String getUpdateBy() {
        return updateBy;
    }

    public void setUpdateBy(String updateBy) {
        this.updateBy = updateBy;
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

    /**
     * 0 marks a normal row and 1 a deleted one. The Integer field is null on a new object until it
     * is set.
     */
    public void setDeleted(Integer deleted) {
        this.deleted = deleted;
    }
}
