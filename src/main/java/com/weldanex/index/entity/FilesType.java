/*
 * Records how one file is stored, as a row of files_type linked to the file by fileId. It holds
 * the file's format, size in bytes and page count, where the bytes live (storeType with storeKey),
 * how they are encrypted (encryptType with encryptKey), their hash, width, height, dpi and a
 * processing state. Auditing is split: the caller must set createBy and updateBy, while createTime
 * and updateTime are left to MyBatis-Plus fill. Ids are written to JSON as numbers, and deleted is
 * a plain column with no automatic filtering.
 */
package com.weldanex.index.entity;

import com.baomidou.mybatisplus.annotation.FieldFill;
import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableField;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;

import java.time.LocalDateTime;

/**
 * 文件类型（存储策略）
 * 映射数据库表 {@code files_type}
 */
@TableName("files_type")
public class FilesType {

    /** 主键：ASSIGN_ID（雪花算法） */
    @TableId(type = IdType.ASSIGN_ID)
    private Long id;

    /** 文件 ID（files_info.id） */
    private Long fileId;

    /** 文件类型 */
    private String fileType;

    /** 文件大小（字节） */
    private Long fileSize;

    /** 页数 */
    private Integer filePages;

    /** 存储类型 */
    private String storeType;

    /** 存储键 */
    private String storeKey;

    /** 加密密钥（SM4，十六进制） */
    private String encryptKey;

    /** 加密类型 */
    private String encryptType;

    /** 哈希值（SM3） */
    private String hashValue;

    /** 处理状态 */
    private Short state;

    /** 宽度 */
    private Integer width;

    /** 高度 */
    private Integer height;

    /** 分辨率（DPI） */
    private Integer dpi;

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

    public Long getFileId() {
        return fileId;
    }

    public void setFileId(Long fileId) {
        this.fileId = fileId;
    }

    public String getFileType() {
        return fileType;
    }

    public void setFileType(String fileType) {
        this.fileType = fileType;
    }

    public Long getFileSize() {
        return fileSize;
    }

    /**
     * A Long rather than an Integer, so sizes above 2147483647 bytes (about 2 GiB) still fit.
     */
    public void setFileSize(Long fileSize) {
        this.fileSize = fileSize;
    }

    public Integer getFilePages() {
        return filePages;
    }

    public void setFilePages(Integer filePages) {
        this.filePages = filePages;
    }

    public String getStoreType() {
        return storeType;
    }

    public void setStoreType(String storeType) {
        this.storeType = storeType;
    }

    public String getStoreKey() {
        return storeKey;
    }

    public void setStoreKey(String storeKey) {
        this.storeKey = storeKey;
    }

    public String getEncryptKey() {
        return encryptKey;
    }

    /**
     * Kept as a hexadecimal string. An SM4 key is 128 bits, so a full key is 32 hex characters and
     * must be decoded to 16 bytes before use.
     */
    public void setEncryptKey(String encryptKey) {
        this.encryptKey = encryptKey;
    }

    public String getEncryptType() {
        return encryptType;
    }

    public void setEncryptType(String encryptType) {
        this.encryptType = encryptType;
    }

    public String getHashValue() {
        return hashValue;
    }

    /**
     * An SM3 digest is 256 bits. Comparing a freshly computed digest against this string only
     * works when both use the same text encoding and letter case.
     */
    public void setHashValue(String hashValue) {
        this.hashValue = hashValue;
    }

    public Short getState() {
        return state;
    }

    /**
     * A Short, so values are limited to -32768..32767. This class does not define what they mean.
     */
    public void setState(Short state) {
        this.state = state;
    }

    public Integer getWidth() {
        return width;
    }

    public void setWidth(Integer width) {
        this.width = width;
    }

    public Integer getHeight() {
        return height;
    }

    public void setHeight(Integer height) {
        this.height = height;
    }

    public Integer getDpi() {
        return dpi;
    }

    /**
     * Boxed like width and height, so any of the three may be null. Arithmetic on them, such as
     * dividing width by dpi, needs null and zero checks first.
     */
    public void setDpi(Integer dpi) {
        this.dpi = dpi;
    }

    public String getCreateBy() {
        return createBy;
    }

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

    public void setDeleted(Integer deleted) {
        this.deleted = deleted;
    }
}
