package com.weldanex.api.client.vector;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 向量化请求（Ollama 风格 /api/embeddings）
 */
@Data
@NoArgsConstructor
public class EmbeddingRequest {

    /** 模型名称，如 bge-m3 */
    private String model;

    /** 待向量化文本 */
    private String prompt;
}
