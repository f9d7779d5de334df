// 代替检索服务 med-search（SearchFeignClient，前缀 /search）：把文档写入/删出 Elasticsearch 替身的
// medical_doc_index（_id = 请求的 docId）。
// POST /search/sync-document?docId=  body=ES 文档 → upsert
// POST /search/delete-document?docId=             → 删除（不存在也算成功）
package com.weldanex.stubs;

import com.fasterxml.jackson.databind.JsonNode;

public final class SearchStub {

    static final String INDEX = "medical_doc_index";

    private final ElasticsearchStub es;

    public SearchStub(ElasticsearchStub es) {
        this.es = es;
    }

    public void register(StubServer s) {
        s.route("POST", "/search/sync-document", r -> {
            String docId = r.q("docId");
            JsonNode doc = r.json();
            if (docId == null || docId.isBlank() || !doc.isObject()) {
                return StubServer.fail(400, "docId 与文档内容必填");
            }
            es.put(INDEX, docId, doc);
            return StubServer.ok(null);
        });
        s.route("POST", "/search/delete-document", r -> {
            String docId = r.q("docId");
            if (docId == null || docId.isBlank()) {
                return StubServer.fail(400, "docId 必填");
            }
            es.delete(INDEX, docId);
            return StubServer.ok(null);
        });
    }
}
