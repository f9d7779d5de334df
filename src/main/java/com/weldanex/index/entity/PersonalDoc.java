/*
 * Registers a document in a user's personal space as a row of personal_doc. The row places the
 * document in a folder and records where it came from through sourceType, sourceIndexId and
 * sourceDocTitle. Because fileId stays null for copied and uploaded documents, the row carries its
 * own storage and protection data. storeType and storeKey locate the bytes, encryptType and
 * sm4KeyHex describe their encryption, and sm3Hash holds their digest. It also keeps patient and
 * diagnosis details, a custom title, a view counter with the last view time, a pin flag and a
 * remark. Only createTime and updateTime are auto-filled.
 */
package com.weldanex.index.entity;

import com.baomidou.mybatisplus.annotation.FieldFill;
import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableField;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;

import java.time.LocalDateTime;

/**
 * 个人文档注册
 * 映射数据库表 {@code personal_doc}
 */
@TableName("personal_doc")
public class PersonalDoc {

    /** 主键：ASSIGN_ID（雪花算法） */
    @TableId(type = IdType.ASSIGN_ID)
    private Long id;

    /** 所属用户 ID */
    private String userId;

    /** 所在目录 ID */
    private Long folderId;

    /** 文件 ID（复制模式与本地上传均不持有，为 null） */
    private Long fileId;

    /** 来源类型（PersonalDocSourceType 编码） */
    private String sourceType;

    /** 来源病历索引 ID */
    private Long sourceIndexId;

    /** 来源文档标题 */
    private String sourceDocTitle;

    /** 自定义标题 */
    private String customTitle;

    /** 患者 ID */
    private String patientId;

    /** 患者姓名 */
    private String patientName;

    /** 诊断 */
    private String diagnosis;

    /** 文档分类 */
    private String docCategory;

    /** 文件名 */
    private String fileName;

    /** 文件类型 */
    private String fileType;

    /** 文件大小（字节） */
    private Long fileSize;

    /** 存储键 */
    private String storeKey;

    /** 存储类型 */
    private String storeType;

    /** 加密类型 */
    private String encryptType;

    /** SM4 密钥（十六进制） */
    private String sm4KeyHex;

    /** SM3 哈希 */
    private String sm3Hash;

    /** MIME 类型 */
    private String mimeType;

    /** 上传时间 */
    private LocalDateTime uploadTime;

    /** 最近查看时间 */
    private LocalDateTime lastViewTime;

    /** 查看次数 */
    private Integer viewCount;

    /** 置顶标记：1-置顶 */
    private Integer pinFlag;

    /** 备注 */
    private String remark;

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

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public Long getFolderId() {
        return folderId;
    }

    public void setFolderId(Long folderId) {
        this.folderId = folderId;
    }

    public Long getFileId() {
        return fileId;
    }

    /**
     * Code that joins or looks up through this column must allow null, since copied and local
     * documents leave it empty.
     */
    public void setFileId(Long fileId) {
        this.fileId = fileId;
    }

    public String getSourceType() {
        return sourceType;
    }

    /**
     * Stored as the code string of PersonalDocSourceType rather than as the enum, so an unknown or
     * misspelled code is accepted here without any check.
     */
    public void setSourceType(String sourceType) {
        this.sourceType = sourceType;
    }

    public Long getSourceIndexId() {
        return sourceIndexId;
    }

    /**
     * Nothing here requires this field to be set or checks that the record exists. sourceDocTitle
     * is stored separately, so it does not follow later changes to the source.
     */
    public void setSourceIndexId(Long sourceIndexId) {
        this.sourceIndexId = sourceIndexId;
    }

    public String getSourceDocTitle() {
        return sourceDocTitle;
    }

    public void setSourceDocTitle(String sourceDocTitle) {
        this.sourceDocTitle = sourceDocTitle;
    }

    public String getCustomTitle() {
        return customTitle;
    }

    /**
     * Kept next to sourceDocTitle. This class does not choose between them, so display code
     * decides which title wins, for example when customTitle is null or empty.
     */
    public void setCustomTitle(String customTitle) {
        this.customTitle = customTitle;
    }

    public String getPatientId() {
        return patientId;
    }

    public void setPatientId(String patientId) {
        this.patientId = patientId;
    }

    public String getPatientName() {
        return patientName;
    }

    public void setPatientName(String patientName) {
        this.patientName = patientName;
    }

    public String getDiagnosis() {
        return diagnosis;
    }

    public void setDiagnosis(String diagnosis) {
        this.diagnosis = diagnosis;
    }

    public String getDocCategory() {
        return docCategory;
    }

    public void setDocCategory(String docCategory) {
        this.docCategory = docCategory;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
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

    public void setFileSize(Long fileSize) {
        this.fileSize = fileSize;
    }

    public String getStoreKey() {
        return storeKey;
    }

    public void setStoreKey(String storeKey) {
        this.storeKey = storeKey;
    }

    public String getStoreType() {
        return storeType;
    }

    public void setStoreType(String storeType) {
        this.storeType = storeType;
    }

    public String getEncryptType() {
        return encryptType;
    }

    public void setEncryptType(String encryptType) {
        this.encryptType = encryptType;
    }

    public String getSm4KeyHex() {
        return sm4KeyHex;
    }

    /**
     * Hexadecimal text of an SM4 key: a 128-bit key is 32 hex characters and decodes to 16 bytes.
     * It must stay paired with the ciphertext at storeKey, because changing one without the other
     * leaves content that cannot be decrypted.
     */
    public void setSm4KeyHex(String sm4KeyHex) {
        this.sm4KeyHex = sm4KeyHex;
    }

    public String getSm3Hash() {
        return sm3Hash;
    }

    /**
     * SM3 yields a 256-bit digest, which lets a reader check content fetched by storeKey against
     * this value. The check only matches if the same bytes are hashed and the digest uses the same
     * string encoding.
     */
    public void setSm3Hash(String sm3Hash) {
        this.sm3Hash = sm3Hash;
    }

    public String getMimeType() {
        return mimeType;
    }

    public void setMimeType(String mimeType) {
        this.mimeType = mimeType;
    }

    public LocalDateTime getUploadTime() {
        return uploadTime;
    }

    /**
     * Not auto-filled, unlike createTime, so it stays null unless the caller sets it.
     */
    public void setUploadTime(LocalDateTime uploadTime) {
        this.uploadTime = uploadTime;
    }

    public LocalDateTime getLastViewTime() {
        return lastViewTime;
    }

    public void setLastViewTime(LocalDateTime lastViewTime) {
        this.lastViewTime = lastViewTime;
    }

    public Integer getViewCount() {
        return viewCount;
    }

    /**
     * Boxed Integer that may be null, so getViewCount() + 1 throws NullPointerException on an
     * unset count. Treat null as 0 when incrementing, so the first view gives 1.
     */
    public void setViewCount(Integer viewCount) {
        this.viewCount = viewCount;
    }

    public Integer getPinFlag() {
        return pinFlag;
    }

    /**
     * Only 1 is documented as pinned. Integer.valueOf(1).equals(getPinFlag()) tests for it without
     * unboxing and returns false for null.
     */
    public void setPinFlag(Integer pinFlag) {
        this.pinFlag = pinFlag;
    }

    public String getRemark() {
        return remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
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
