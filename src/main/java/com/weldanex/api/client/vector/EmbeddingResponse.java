package com.weldanex.api.client.vector;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 向量化结果（Ollama 风格 { "embedding": [...] }）
 */
@Data
@NoArgsConstructor
public class EmbeddingResponse {

    /** 向量 */
    private Float[] embedding;
}
