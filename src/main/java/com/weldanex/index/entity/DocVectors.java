/*
 * Maps one row of doc_vectors, keyed by the document id itself, holding an embedding as float[]
 * together with its vector type. IdType.INPUT means nothing generates the key, so docId must be
 * set before insert, and one document id gives one row. autoResultMap makes MyBatis-Plus build a
 * result map, so VectorTypeHandler converts the column back to float[] on reads as well as on
 * writes.
 */
package com.weldanex.index.entity;

import com.baomidou.mybatisplus.annotation.FieldFill;
import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableField;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;
import com.weldanex.index.config.VectorTypeHandler;

import java.time.LocalDateTime;

import org.apache.ibatis.type.JdbcType;

/**
 * 文档向量表
 * 映射数据库表 {@code doc_vectors}
 * 配置 {@code autoResultMap = true} 使字段的 typeHandler 在查询结果映射中生效
 */
@TableName(value = "doc_vectors", autoResultMap = true)
public class DocVectors {

    /** 关联文档 ID */
    @TableId(type = IdType.INPUT)
    private String docId;

    /** 向量类型 */
    private String vectorType;

    /**
     * 嵌入向量
     * 使用自定义 {@link VectorTypeHandler} 完成数据库值与 float[] 的转换读写
     */
    @TableField(typeHandler = VectorTypeHandler.class, jdbcType = JdbcType.OTHER)
    private float[] embeddingVector;

    /** 创建时间，插入时自动填充 */
    @TableField(fill = FieldFill.INSERT)
    private LocalDateTime createTime;

    public String getDocId() {
        return docId;
    }

    /**
     * This must be set before insert, because the INPUT key type leaves generation to the caller.
     */
    public void setDocId(String docId) {
        this.docId = docId;
    }

    public String getVectorType() {
        return vectorType;
    }

    public void setVectorType(String vectorType) {
        this.vectorType = vectorType;
    }

    /**
     * Returns the held array itself, so a caller that changes its elements changes this entity.
     */
    public float[] getEmbeddingVector() {
        return embeddingVector;
    }

    /**
     * Keeps the caller's array reference; on write, the value goes through VectorTypeHandler as
     * JdbcType.OTHER.
     */
    public void setEmbeddingVector(float[] embeddingVector) {
        this.embeddingVector = embeddingVector;
    }

    public LocalDateTime getCreateTime() {
        return createTime;
    }

    public void setCreateTime(LocalDateTime createTime) {
        this.createTime = createTime;
    }
}
