/*
 * Exercises the document-prepare check and prepare endpoints for four kinds of requester: patient
 * owner 2001, doctor 1001 in the creating department NEIKE, doctor 1002 in WAIKE, and anonymous
 * callers before and after an anonymous read grant. Check answers with a map keyed by each
 * requested docId, holding checked and sometimes msg. Prepare answers with a ticket or a refusal
 * code. Store paths are accepted as docId only when a personal_doc row of the caller's own with
 * source type UPLOAD points at that path.
 */
package com.weldanex.index.files;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;

/**
 * 文档准备：所有者、同科室用户、他科用户、匿名（有无匿名授权）各分支，票据与脱敏/水印字段。
 */
class DocumentPrepareApiTest extends FilesApiTestSupport {

    /**
     * Matches the owner code 2001 that archive writes, and has no department.
     */
    private static final HttpHeaders OWNER = user("2001", "PATIENT", null, "ORG001");
    /**
     * Same organisation as DOCTOR but department WAIKE, while archive creates every document in
     * NEIKE, so this user is outside the owning department.
     */
    private static final HttpHeaders OTHER_DEPT = user("1002", "DOCTOR", "WAIKE", "ORG001");

    @Test
    void checkAllowsOwnerAndDepartmentAndAnonymousOnlyWithGrant() throws Exception {
        // A fresh document per test keeps the anonymous grant made later from leaking into earlier
        // assertions or other tests.
        Doc d = archive("校验" + suffix(), "OFD");
        String id = String.valueOf(d.fileId());
        assertEquals(Map.of("checked", true), check(OWNER, id).get(id));
        assertEquals(Map.of("checked", true), check(DOCTOR, id).get(id));
        // The message counts items from 1 in request order ("item 1 has no access permission").
        assertEquals(Map.of("checked", false, "msg", "第1个无访问权限"), check(OTHER_DEPT, id).get(id));
        // Only the flag is compared for an ungranted anonymous caller.
        assertEquals(false, check(null, id).get(id).get("checked"));
        grantAnonymous(id);
        assertEquals(Map.of("checked", true), check(null, id).get(id));

        // List form: docIdList and docNameList pair up by position. An unused numeric id and an
        // unknown path both report missing, with the paired name put in front of the message.
        Map<String, Map<String, Object>> missing = data(call(HttpMethod.POST, "/document/prepare/check", DOCTOR,
                Map.of("docIdList", List.of("1", "files-test/none.ofd"), "docNameList", List.of("甲", "乙"))));
        assertEquals("甲文档不存在", missing.get("1").get("msg"));
        assertEquals("乙文档不存在", missing.get("files-test/none.ofd").get("msg"));
    }

    @Test
    void prepareGivesTicketWithKeyMaskAndWatermarkOrRefuses() throws Exception {
        Doc d = archive("准备" + suffix(), "OFD");
        String id = String.valueOf(d.fileId());

        Map<String, Object> owner = data(prepare(OWNER, id));
        assertNotNull(owner.get("ticketId"));
        assertEquals(id, owner.get("docId"));
        assertEquals(d.storeKey(), owner.get("fileUrl"));
        // The decrypt key is the same SM4 KEY that archive stored with the document.
        assertEquals(KEY, owner.get("decryptKey"));
        assertEquals("DEPT", owner.get("visibility"));
        assertEquals(false, owner.get("canAnnotate"));

        Map<String, Object> dept = data(prepare(DOCTOR, id));
        assertEquals(true, dept.get("watermarkEnabled"));
        assertEquals(true, dept.get("canDownload"));
        assertNotNull(dept.get("maskInstructionJson"));

        // The other-department doctor and an ungranted anonymous caller get the same refusal code.
        // Only the anonymous refusal is checked for its login-required message.
        assertEquals(40301, code(prepare(OTHER_DEPT, id)));
        Map<String, Object> anonymous = prepare(null, id);
        assertEquals(40301, code(anonymous));
        assertEquals("该文档需要登录后访问", anonymous.get("msg"));
        grantAnonymous(id);
        Map<String, Object> granted = data(prepare(null, id));
        // A granted anonymous ticket carries the text "匿名访问" (anonymous access) as its watermark
        // and forbids printing.
        assertEquals("匿名访问", granted.get("watermarkText"));
        assertEquals(false, granted.get("canPrint"));

        // 存储路径只认本人个人文库里的文件
        assertEquals(40301, code(prepare(DOCTOR, d.storeKey())));
        // An anonymous check by store path fails with the same per-item message.
        assertEquals(Map.of("checked", false, "msg", "第1个无访问权限"), check(null, d.storeKey()).get(d.storeKey()));
        // Reuses fileId as the personal_doc id for doctor 1001. A HOSPITAL_COPY row still leaves
        // prepare by path refused.
        jdbc.update("INSERT INTO personal_doc (id, user_id, folder_id, store_key, source_type) VALUES (?, '1001', 0, ?, 'HOSPITAL_COPY')",
                d.fileId(), d.storeKey());
        assertEquals(40301, code(prepare(DOCTOR, d.storeKey())));
        jdbc.update("UPDATE personal_doc SET source_type = 'UPLOAD' WHERE id = ?", d.fileId());
        // Once the row is UPLOAD, prepare by path succeeds and returns the path as fileUrl.
        Map<String, Object> byPath = data(prepare(DOCTOR, d.storeKey()));
        assertEquals(d.storeKey(), byPath.get("fileUrl"));
        // Missing targets return 40401, not the refusal code.
        assertEquals(40401, code(prepare(DOCTOR, "1")));
        assertEquals(40401, code(prepare(DOCTOR, "files-test/none.ofd")));
    }

    private Map<String, Map<String, Object>> check(HttpHeaders h, String docId) {
        return data(call(HttpMethod.POST, "/document/prepare/check", h, Map.of("docId", docId)));
    }

    /**
     * Returns the whole response, not data, so callers can read code and msg before unwrapping.
     */
    private Map<String, Object> prepare(HttpHeaders h, String docId) {
        return call(HttpMethod.POST, "/document/prepare", h, Map.of("docId", docId, "action", "DOC_VIEW"));
    }

    private void grantAnonymous(String docId) {
        // Grants read only, to grantee type ANONYMOUS with id "*". It is posted without user
        // headers and must answer 200.
        Map<String, Object> grant = Map.of("docId", docId, "granteeType", "ANONYMOUS", "granteeId", "*", "canRead", true);
        assertEquals(200, code(call(HttpMethod.POST, STUBS + "/perm/grant-permission", null, grant)));
    }
}
