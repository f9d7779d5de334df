/*
 * Turns text into an embedding vector through EmbeddingClient, guarded by a config switch. Every
 * path that cannot produce a non-empty vector returns null instead of throwing, so callers must
 * null-check the result.
 */
package com.weldanex.api.client.vector;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;
import org.springframework.util.StringUtils;

/**
 * 文本向量化服务
 * <p>
 * 由 embedding.enabled 开关控制（默认关闭），模型取 embedding.model（默认 bge-m3）。
 * 关闭、文本为空或调用失败时返回 null，调用方按“无向量”处理。
 */
@Service
public class EmbeddingService {

    private static final Logger log = LoggerFactory.getLogger(EmbeddingService.class);

    private final EmbeddingClient embeddingClient;
    private final boolean enabled;
    private final String model;

    /**
     * Both property values are read once here, so later changes to embedding.enabled or
     * embedding.model do not affect an existing bean.
     */
    public EmbeddingService(EmbeddingClient embeddingClient,
                            @Value("${embedding.enabled:false}") boolean enabled,
                            @Value("${embedding.model:bge-m3}") String model) {
        this.embeddingClient = embeddingClient;
        this.enabled = enabled;
        this.model = model;
    }

    /**
     * 是否启用向量化
     */
    public boolean isEnabled() {
        return enabled;
    }

    /**
     * 文本向量化
     *
     * @param text 文本
     * @return 向量；未启用、文本为空或调用失败时为 null
     */
    public Float[] getVector(String text) {
        // Checked before any request is built, so a disabled service or blank text (null, empty or
        // whitespace-only, per StringUtils.hasText) never reaches the remote model.
        if (!enabled || !StringUtils.hasText(text)) {
            return null;
        }
        try {
            EmbeddingRequest request = new EmbeddingRequest();
            request.setModel(model);
            request.setPrompt(text);
            EmbeddingResponse response = embeddingClient.getEmbedding(request);
            // A null body, a null array and a zero-length array all count as no vector; only the
            // text length is logged, never the text itself.
            if (response == null || response.getEmbedding() == null || response.getEmbedding().length == 0) {
                log.warn("向量化结果为空: model={}, textLength={}", model, text.length());
                return null;
            }
            return response.getEmbedding();
        } catch (Exception e) {
            log.warn("向量化失败(按无向量处理): model={}, error={}", model, e.getMessage());
            return null;
        }
    }
}
