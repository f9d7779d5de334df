/*
 * Embedding the vector service produces for one document and vector type.
 */
package com.weldanex.api.dto;

import io.swagger.v3.oas.annotations.media.Schema;

import lombok.Data;
import lombok.NoArgsConstructor;

import java.io.Serializable;

/**
 * 向量服务生成的文档向量。
 */
@Schema(description = "文档向量")
@Data
@NoArgsConstructor
public class DocVectorDTO implements Serializable {

    private static final long serialVersionUID = 1L;

    @Schema(description = "文档ID")
    private String docId;

    @Schema(description = "向量类型")
    private String vectorType;

    /**
     * Primitive float[], unlike the Float[] returned by EmbeddingService, so moving between them
     * needs element-wise unboxing, and null elements cannot be represented here.
     */
    @Schema(description = "向量")
    private float[] embeddingVector;
}
