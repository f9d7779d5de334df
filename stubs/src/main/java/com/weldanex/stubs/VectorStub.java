// 代替向量服务 med-vector（VectorFeignClient，前缀 /vector）。
// POST /vector/generate-vector?docId=&text=&vectorType= → DocVectorDTO {docId, vectorType, embeddingVector}，
// 向量与向量模型替身同法由 text 算出。
package com.weldanex.stubs;

import java.util.LinkedHashMap;
import java.util.Map;

public final class VectorStub {

    public void register(StubServer s) {
        s.route("POST", "/vector/generate-vector", r -> {
            String text = r.q("text");
            if (text == null || text.isBlank()) {
                return StubServer.fail(400, "text 不能为空");
            }
            Map<String, Object> vo = new LinkedHashMap<>();
            vo.put("docId", r.q("docId"));
            vo.put("vectorType", r.q("vectorType"));
            vo.put("embeddingVector", EmbeddingStub.vector(text));
            return StubServer.ok(vo);
        });
    }
}
