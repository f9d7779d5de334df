// 代替阅读服务 med-reader（ReaderFeignClient，前缀 /reader）。
// POST /reader/create-ticket TicketCreateRequest → TicketVO {ticketId 随机, docId, expireAt 毫秒时间戳, ttlSeconds}。
package com.weldanex.stubs;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

public final class ReaderStub {

    static final long TTL_SECONDS = 1800;

    public void register(StubServer s) {
        s.route("POST", "/reader/create-ticket", r -> {
            JsonNode req = r.json();
            String docId = AuthStub.text(req, "docId");
            if (docId == null || docId.isBlank()) {
                return StubServer.fail(400, "docId 必填");
            }
            String ticketId = UUID.randomUUID().toString().replace("-", "");
            Map<String, Object> vo = new LinkedHashMap<>();
            vo.put("ticketId", ticketId);
            vo.put("docId", docId);
            vo.put("expireAt", System.currentTimeMillis() + TTL_SECONDS * 1000);
            vo.put("ttlSeconds", TTL_SECONDS);
            return StubServer.ok(vo);
        });
    }
}
