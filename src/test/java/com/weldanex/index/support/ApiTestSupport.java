/*
 * Boots the whole service on a fixed port and gives subclasses a TestRestTemplate, a JdbcTemplate
 * and the storage directory. Requests go through call, which copies any given headers and marks a
 * non-null body as JSON; answers come back as maps, from which data, code and num read the
 * envelope fields. The remaining helpers build inputs: random suffixes, OFD bytes, files placed in
 * the storage directory (optionally SM4-encrypted), push payloads, and JDBC lookups from a docId
 * to its file and from a file to its index row.
 */
package com.weldanex.index.support;

import cn.hutool.core.util.HexUtil;
import cn.hutool.crypto.symmetric.SM4;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.ofdrw.core.basicStructure.ofd.docInfo.CustomDatas;
import org.ofdrw.layout.OFDDoc;
import org.ofdrw.layout.element.PageAreaFiller;
import org.ofdrw.layout.element.Paragraph;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.core.ParameterizedTypeReference;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * 接口测试基类：在固定端口（SERVER_PORT，缺省 8080）启动整个服务，stubs/ 替身据此回调本服务；
 * 以网关的用户请求头调用接口，答复按 {code,msg,data} 读成 Map。另有各测试共用的样本：唯一后缀、OFD、
 * 存储目录中的对象、归档源数据与按 docId 查文件、索引。
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.DEFINED_PORT)
public abstract class ApiTestSupport {

    /**
     * Type token so exchange reads every answer body as Map<String, Object> rather than a raw
     * type.
     */
    protected static final ParameterizedTypeReference<Map<String, Object>> JSON = new ParameterizedTypeReference<>() {};

    @Autowired
    protected TestRestTemplate rest;

    @Autowired
    protected JdbcTemplate jdbc;

    /** 与替身共用的存储目录 */
    @Value("${storage.local.base-path}")
    protected String storageDir;

    /** 本次运行唯一的后缀 */
    protected static String suffix() {
        // First eight hex characters of a random UUID, upper-cased: a UUID starting 3f2a9c1b gives
        // 3F2A9C1B; these are 32 random bits, so repeats are unlikely, not impossible.
        return UUID.randomUUID().toString().substring(0, 8).toUpperCase();
    }

    /** 每段文字一页的 OFD；title 非空时写入自定义数据 title（归档据此生成 doc_meta） */
    protected static byte[] ofd(String title, String... pages) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // out is read only after try-with-resources has closed the document, which is when the OFD
        // content is written into it.
        try (OFDDoc doc = new OFDDoc(out)) {
            if (title != null) {
                doc.getOfdDir().getOfd().getDocBody().getDocInfo().setCustomDatas(new CustomDatas().addCustomData("title", title));
            }
            for (int i = 0; i < pages.length; i++) {
                // A filler before each page after the first takes up the rest of the current page,
                // so each text starts a new page; no pages means no paragraph.
                if (i > 0) {
                    doc.add(new PageAreaFiller());
                }
                // 5d is the font size given to the paragraph.
                doc.add(new Paragraph(pages[i], 5d));
            }
        } catch (Exception e) {
            // Failures while building or closing come back unchecked, so callers need no throws
            // clause.
            throw new IllegalStateException(e);
        }
        return out.toByteArray();
    }

    /** 把 data 写到存储目录下 key（sm4KeyHex 非空时先用 SM4 加密），返回 key */
    protected String store(String key, byte[] data, String sm4KeyHex) {
        try {
            // key may contain slashes; createDirectories makes any missing parent folders.
            Path p = Path.of(storageDir, key);
            Files.createDirectories(p.getParent());
            // The hex key is decoded and used to build an SM4 cipher; with a null key the bytes
            // are written unchanged. Files.write overwrites an existing file either way.
            Files.write(p, sm4KeyHex == null ? data : new SM4(HexUtil.decodeHex(sm4KeyHex)).encrypt(data));
            return key;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** 外部推送的源数据：机构 org、科室 dept 的医生 creatorId、患者 patientId，文件地址 fileUrl（可为 null） */
    protected static Map<String, Object> sourceData(String title, String org, String dept, String creatorId, String patientId, String fileUrl) {
        // A mutable HashMap so the optional content entry can be added; the nested maps are
        // immutable Map.of.
        Map<String, Object> d = new HashMap<>();
        d.put("sourceSystem", "HIS");
        // visitId derives from patientId, e.g. patient P1 gives V-P1.
        d.put("visitId", "V-" + patientId);
        d.put("docType", "EMR");
        d.put("docTitle", title);
        d.put("sourceFormat", "OFD");
        d.put("orgId", org);
        d.put("orgName", "医院" + org);
        d.put("patient", Map.of("patientId", patientId, "patientName", "患者" + patientId, "genderCode", "1",
                "birthDate", "1990-01-01", "idCardNo", "110101199001011234"));
        d.put("provider", Map.of("creatorId", creatorId, "creatorName", "医生" + creatorId, "creatorDeptCode", dept,
                "creatorDeptName", "科" + dept, "signerTitle", "主治医师"));
        d.put("clinical", Map.of("visitType", "OUTPATIENT", "diagnosisCode", "I10", "diagnosisName", "高血压",
                "chiefComplaint", "头晕"));
        // Without fileUrl the payload has no content key at all.
        if (fileUrl != null) {
            d.put("content", Map.of("fileUrl", fileUrl));
        }
        return d;
    }

    /** 归档答复的 docId 所记的文件（files_meta doc_id） */
    protected long fileIdOf(String docId) {
        // queryForObject throws unless exactly one row matches, so each docId must map to one
        // file.
        return jdbc.queryForObject("SELECT file_id FROM files_meta WHERE meta_key = 'doc_id' AND meta_data = ?", Long.class, docId);
    }

    /** 文件 fileId 的索引 id（files_index） */
    protected long indexIdOf(long fileId) {
        // Likewise throws unless exactly one index row exists for the file.
        return jdbc.queryForObject("SELECT id FROM files_index WHERE file_id = ?", Long.class, fileId);
    }

    /** 用户请求头：userId、userType、deptCode（同时作 X-Dept-Id）、orgId，姓名取 userId */
    protected static HttpHeaders user(String userId, String userType, String deptCode, String orgId) {
        HttpHeaders h = new HttpHeaders();
        h.set("X-User-Id", userId);
        h.set("X-User-Type", userType);
        if (deptCode != null) {
            // deptCode fills both department headers; a null deptCode or orgId leaves those
            // headers out.
            h.set("X-Dept-Id", deptCode);
            h.set("X-Dept-Code", deptCode);
        }
        if (orgId != null) {
            h.set("X-Org-Id", orgId);
        }
        h.set("X-Account", userId);
        // The real name holds non-ASCII text, so it is URL-encoded in UTF-8 before going into a
        // header.
        h.set("X-Real-Name", URLEncoder.encode("用户" + userId, StandardCharsets.UTF_8));
        return h;
    }

    /** 以 JSON 发送请求（body 可为 null），返回答复体 */
    protected Map<String, Object> call(HttpMethod method, String url, HttpHeaders headers, Object body) {
        // A fresh header object, so adding the content type never changes the caller's headers.
        HttpHeaders h = new HttpHeaders();
        if (headers != null) {
            h.putAll(headers);
        }
        // A content type the caller set is kept; only a body without one is marked JSON.
        if (body != null && h.getContentType() == null) {
            h.setContentType(MediaType.APPLICATION_JSON);
        }
        // TestRestTemplate does not throw on error statuses, so error answers also return their
        // body for tests to read code and msg.
        return rest.exchange(url, method, new HttpEntity<>(body, h), JSON).getBody();
    }

    @SuppressWarnings("unchecked")
    protected static <T> T data(Map<String, Object> result) {
        // Unchecked cast: the caller's target type decides, and a mismatch fails only where the
        // value is used.
        return (T) result.get("data");
    }

    protected static int code(Map<String, Object> result) {
        // An answer without code throws NullPointerException.
        return ((Number) result.get("code")).intValue();
    }

    protected static long num(Object o) {
        // Accepts Integer or Long alike, as JSON numbers come back in either.
        return ((Number) o).longValue();
    }
}
