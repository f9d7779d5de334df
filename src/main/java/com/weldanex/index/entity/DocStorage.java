/*
 * Holds one row of the doc_storage table through MyBatis-Plus: where a document's stored file
 * lives, its size, its SM3 hash and the key string recorded for it. The id is a UUID string
 * assigned by MyBatis-Plus on insert, and createTime is marked for insert-time filling. The class
 * only carries values and neither computes nor checks the hash or key.
 */
package com.weldanex.index.entity;

import com.baomidou.mybatisplus.annotation.FieldFill;
import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableField;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;

import java.time.LocalDateTime;

/**
 * 文档存储元数据
 * 映射数据库表 {@code doc_storage}
 */
@TableName("doc_storage")
public class DocStorage {

    /** 主键：ASSIGN_UUID */
    @TableId(type = IdType.ASSIGN_UUID)
    private String storageId;

    /** 文档 ID */
    private String docId;

    /** 存储路径 */
    private String storagePath;

    /** 加密密钥 */
    private String encryptionKey;

    /** 文件大小 */
    private Long fileSize;

    /** SM3 哈希值 */
    private String sm3Hash;

    /** 创建时间，插入时自动填充 */
    @TableField(fill = FieldFill.INSERT)
    private LocalDateTime createTime;

    public String getStorageId() {
        return storageId;
    }

    /**
     * If this is left null before insert, ASSIGN_UUID makes MyBatis-Plus generate the id; a value
     * set here is used as given.
     */
    public void setStorageId(String storageId) {
        this.storageId = storageId;
    }

    public String getDocId() {
        return docId;
    }

    public void setDocId(String docId) {
        this.docId = docId;
    }

    public String getStoragePath() {
        return storagePath;
    }

    public void setStoragePath(String storagePath) {
        this.storagePath = storagePath;
    }

    public String getEncryptionKey() {
        return encryptionKey;
    }

    public void setEncryptionKey(String encryptionKey) {
        this.encryptionKey = encryptionKey;
    }

    /**
     * The type is a boxed Long, so null means no size was recorded, which is distinct from a size
     * of zero bytes.
     */
    public Long getFileSize() {
        return fileSize;
    }

    public void setFileSize(Long fileSize) {
        this.fileSize = fileSize;
    }

    /**
     * The digest is stored and returned as text exactly as written, with no encoding or length
     * enforced here.
     */
    public String getSm3Hash() {
        return sm3Hash;
    }

    public void setSm3Hash(String sm3Hash) {
        this.sm3Hash = sm3Hash;
    }

    public LocalDateTime getCreateTime() {
        return createTime;
    }

    public void setCreateTime(LocalDateTime createTime) {
        this.createTime = createTime;
    }
}
