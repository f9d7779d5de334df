// 代替向量模型服务 med-embedding（Ollama 风格，EmbeddingClient）。
// POST /api/embeddings {model,prompt} → {embedding:[64 个 float]}（不包 {code,msg,data}）。
// 向量由文本算出：字符二元组（权 1）与单字（权 0.5）的哈希计数，L2 归一化；同文本同向量，相近文本余弦距离更近。
package com.weldanex.stubs;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.Map;

public final class EmbeddingStub {

    public static final int DIMENSION = 64;

    public void register(StubServer s) {
        s.route("POST", "/api/embeddings", r -> {
            JsonNode req = r.json();
            // The model field is ignored and the vector is a fixed 64-value hash of the text,
            // whereas Ollama runs the named model.
            String prompt = req.path("prompt").asText("");
            return StubServer.json(200, Map.of("embedding", vector(prompt)));
        });
    }

    public static float[] vector(String text) {
        float[] v = new float[DIMENSION];
        int[] cps = text.toLowerCase().codePoints().filter(c -> !Character.isWhitespace(c)).toArray();
        for (int i = 0; i < cps.length; i++) {
            v[bucket(cps[i])] += 0.5f;
            if (i + 1 < cps.length) {
                v[bucket(cps[i] * 1_000_003 + cps[i + 1])] += 1;
            }
        }
        double norm = 0;
        for (float f : v) {
            norm += f * f;
        }
        if (norm > 0) {
            float n = (float) Math.sqrt(norm);
            for (int i = 0; i < v.length; i++) {
                v[i] /= n;
            }
        }
        return v;
    }

    private static int bucket(int h) {
        h ^= (h >>> 16);
        h *= 0x45d9f3b;
        h ^= (h >>> 16);
        return Math.floorMod(h, DIMENSION);
    }
}
