// 代替鉴权服务 med-auth（AuthFeignClient，前缀 /auth）：用户与系统配置取自数据文件 stubs/auth-data.json
// （{"users":[{userId,account,realName,userType,orgId,deptId,deptCode,deptName}],
//   "configs":{"<domain>":[{configKey,configValue}]}}，configValue 可写成 JSON 对象，应答时转成文本）。
// GET  /auth/get-user-context?userId=        → UserContextDTO（未知用户答 code 404）
// GET  /auth/get-config-list-by-domain?domain= → List<ConfigVO>
// POST /auth/config {domain,configKey,configValue} → 运行期改一条配置（仅内存，供联调切换水印开关）
package com.weldanex.stubs;

import com.fasterxml.jackson.databind.JsonNode;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class AuthStub {

    private final Map<String, JsonNode> users = new LinkedHashMap<>();
    /** domain → (configKey → configValue 文本)。 */
    private final Map<String, Map<String, String>> configs = new LinkedHashMap<>();

    public AuthStub(Path dataFile) throws IOException {
        JsonNode root = StubServer.JSON.readTree(Files.readAllBytes(dataFile));
        for (JsonNode u : root.path("users")) {
            users.put(u.path("userId").asText(), u);
        }
        root.path("configs").fields().forEachRemaining(domain -> {
            for (JsonNode c : domain.getValue()) {
                putConfig(domain.getKey(), c.path("configKey").asText(), c.get("configValue"));
            }
        });
    }

    public void register(StubServer s) {
        s.route("GET", "/auth/get-user-context", r -> {
            JsonNode u = user(r.q("userId"));
            return u == null ? StubServer.fail(404, "用户不存在: " + r.q("userId")) : StubServer.ok(u);
        });
        s.route("GET", "/auth/get-config-list-by-domain", r -> StubServer.ok(configList(r.q("domain"))));
        s.route("POST", "/auth/config", r -> {
            JsonNode body = r.json();
            if (!body.hasNonNull("domain") || !body.hasNonNull("configKey")) {
                return StubServer.fail(400, "domain 与 configKey 必填");
            }
            putConfig(body.get("domain").asText(), body.get("configKey").asText(), body.get("configValue"));
            return StubServer.ok(configList(body.get("domain").asText()));
        });
    }

    public JsonNode user(String userId) {
        return userId == null ? null : users.get(userId);
    }

    /** 某配置项的值（文本），没有时为 null。 */
    public synchronized String config(String domain, String key) {
        return configs.getOrDefault(domain, Map.of()).get(key);
    }

    private synchronized List<Map<String, String>> configList(String domain) {
        List<Map<String, String>> list = new ArrayList<>();
        configs.getOrDefault(domain, Map.of()).forEach((k, v) -> {
            Map<String, String> vo = new LinkedHashMap<>();
            vo.put("configKey", k);
            vo.put("configValue", v);
            list.add(vo);
        });
        return list;
    }

    private synchronized void putConfig(String domain, String key, JsonNode value) {
        String text = value == null || value.isNull() ? null : value.isTextual() ? value.asText() : value.toString();
        configs.computeIfAbsent(domain, d -> new LinkedHashMap<>()).put(key, text);
    }

    /** 用户 JSON（ObjectNode）里的文本字段，缺失为 null。 */
    public static String text(JsonNode node, String field) {
        JsonNode v = node == null ? null : node.get(field);
        return v == null || v.isNull() ? null : v.asText();
    }
}
