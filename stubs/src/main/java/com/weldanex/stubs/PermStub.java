// 代替权限服务 med-perm（PermFeignClient，前缀 /perm）。授权记录只在内存。
// POST /perm/evaluate-permission {docId,userId,action,docDeptCode,context} → PermEvaluateVO：
//   文档科室取请求的 docDeptCode，缺省时取索引服务 GET /internal/file/{docId}/meta 的 deptCode；
//   所有者取该 meta 的 ownerCode。用户（auth-data.json）是所有者或与文档同科室 → 允许（带脱敏/水印配置），
//   或命中 grant-permission 记下的授权（按用户 USER、科室 DEPT、匿名 ANONYMOUS/"*"）→ 允许；否则拒绝并给出原因。
//   DOWNLOAD 动作要求授权带 canDownload。
// GET  /perm/evaluate-anonymous-permission?docId= → 只有授给匿名（granteeType ANONYMOUS 或 granteeId "*"）的文档允许
// POST /perm/grant-permission DocPermissionGrantDTO → 记下一条授权
package com.weldanex.stubs;

import com.fasterxml.jackson.databind.JsonNode;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public final class PermStub {

    private final AuthStub auth;
    private final IndexClient index;
    private final List<JsonNode> grants = new ArrayList<>();

    public PermStub(AuthStub auth, IndexClient index) {
        this.auth = auth;
        this.index = index;
    }

    public void register(StubServer s) {
        s.route("POST", "/perm/evaluate-permission", r -> StubServer.ok(evaluate(r.json())));
        s.route("GET", "/perm/evaluate-anonymous-permission", r -> {
            JsonNode g = findGrant(r.q("docId"), null, null, false);
            if (g == null) {
                return StubServer.ok(deny("文档未授权匿名访问"));
            }
            return StubServer.ok(allow(false, "匿名访问", "ANONYMOUS"));
        });
        s.route("POST", "/perm/grant-permission", r -> {
            JsonNode g = r.json();
            if (!g.hasNonNull("docId") || !g.hasNonNull("granteeType")) {
                return StubServer.fail(400, "docId 与 granteeType 必填");
            }
            synchronized (grants) {
                grants.add(g);
            }
            return StubServer.ok(null);
        });
    }

    private Map<String, Object> evaluate(JsonNode req) throws Exception {
        String docId = AuthStub.text(req, "docId");
        String userId = AuthStub.text(req, "userId");
        String action = Objects.requireNonNullElse(AuthStub.text(req, "action"), "DOC_VIEW");
        JsonNode user = auth.user(userId);
        if (user == null) {
            return deny("用户不存在: " + userId);
        }
        JsonNode meta = docId == null ? null : index.fileMeta(docId);
        String docDept = AuthStub.text(req, "docDeptCode");
        if (docDept == null || docDept.isBlank()) {
            docDept = AuthStub.text(meta, "deptCode");
        }
        String owner = AuthStub.text(meta, "ownerCode");
        String userDept = AuthStub.text(user, "deptCode");
        boolean download = "DOWNLOAD".equalsIgnoreCase(action);
        String watermark = AuthStub.text(user, "realName") + " " + AuthStub.text(user, "account") + " " + LocalDate.now();

        if (userId.equals(owner) || (userDept != null && userDept.equals(docDept))) {
            return allow(true, watermark, "FULL");
        }
        JsonNode grant = findGrant(docId, userId, userDept, download);
        if (grant != null) {
            return allow(grant.path("canDownload").asBoolean(false), watermark,
                    "NONE".equals(grant.path("desensitizeLevel").asText("NONE")) ? "FULL" : grant.get("desensitizeLevel").asText());
        }
        if (meta == null && (docDept == null || docDept.isBlank())) {
            return deny("文档不存在或无科室信息: " + docId);
        }
        return deny("用户科室(" + userDept + ")与文档科室(" + docDept + ")不同，且非文档所有者、无授权");
    }

    /** 找授权：userId 为 null 时只找匿名授权。 */
    private JsonNode findGrant(String docId, String userId, String userDept, boolean needDownload) {
        synchronized (grants) {
            for (JsonNode g : grants) {
                if (!Objects.equals(AuthStub.text(g, "docId"), docId) || !g.path("canRead").asBoolean(true)) {
                    continue;
                }
                if (needDownload && !g.path("canDownload").asBoolean(false)) {
                    continue;
                }
                String type = g.path("granteeType").asText();
                String grantee = AuthStub.text(g, "granteeId");
                boolean anonymous = "ANONYMOUS".equalsIgnoreCase(type) || "*".equals(grantee);
                if (anonymous
                        || (userId != null && "USER".equalsIgnoreCase(type) && userId.equals(grantee))
                        || (userDept != null && "DEPT".equalsIgnoreCase(type) && userDept.equals(grantee))) {
                    return g;
                }
            }
        }
        return null;
    }

    private static Map<String, Object> allow(boolean canPrint, String watermarkText, String accessLevel) throws Exception {
        Map<String, Object> mask = new LinkedHashMap<>();
        mask.put("watermarkEnabled", true);
        mask.put("watermarkText", watermarkText);
        mask.put("keywordMaskEnabled", false);
        mask.put("printEnabled", canPrint);
        Map<String, Object> vo = new LinkedHashMap<>();
        vo.put("allowed", true);
        vo.put("accessLevel", accessLevel);
        vo.put("canPrint", canPrint);
        vo.put("maskInstructionJson", StubServer.JSON.writeValueAsString(Map.of(
                "watermark", Map.of("enabled", true, "text", watermarkText),
                "keywordMask", Map.of("enabled", false))));
        vo.put("maskConfig", mask);
        return vo;
    }

    private static Map<String, Object> deny(String reason) {
        Map<String, Object> vo = new LinkedHashMap<>();
        vo.put("allowed", false);
        vo.put("denyReason", reason);
        vo.put("canPrint", false);
        return vo;
    }
}
