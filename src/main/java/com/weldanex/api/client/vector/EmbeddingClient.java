package com.weldanex.api.client.vector;

import org.springframework.cloud.openfeign.FeignClient;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;

/**
 * 向量模型服务 Feign 客户端（med-embedding，Ollama 风格接口）
 */
@FeignClient(name = "med-embedding", contextId = "embeddingClient")
public interface EmbeddingClient {

    /**
     * 文本向量化
     *
     * @param request 模型与文本
     * @return 向量
     */
    @PostMapping("/api/embeddings")
    EmbeddingResponse getEmbedding(@RequestBody EmbeddingRequest request);
}
