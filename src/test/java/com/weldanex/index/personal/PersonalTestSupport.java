/*
 * Gives the personal library tests a shared base: fixed request headers for two doctors in
 * different departments, plus helpers that call the API and unwrap its answers. archived writes a
 * published OFD straight into the archive tables, so tests can copy it into a library without
 * running the archiving pipeline. The call helpers feed into ok, which asserts code 200 and
 * returns the data part. That lets folder, upload and copyIn hand back just the new ids as
 * strings, ready to pass into the next request.
 */
package com.weldanex.index.personal;

import static org.assertj.core.api.Assertions.assertThat;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ThreadLocalRandom;

import org.springframework.core.io.ByteArrayResource;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.util.LinkedMultiValueMap;

import com.weldanex.index.support.ApiTestSupport;

/**
 * 个人文库测试公用：两位医生（1001 内科、1002 外科，见 stubs/auth-data.json）、
 * 以 SQL 写入的已归档文件（files_info / files_type / files_index）与常用接口调用。
 */
abstract class PersonalTestSupport extends ApiTestSupport {

    /**
     * Both users share the organisation but differ in department, so department checks can pass
     * for one and fail for the other.
     */
    protected static final HttpHeaders U1 = user("1001", "DOCTOR", "NEIKE", "ORG001");
    protected static final HttpHeaders U2 = user("1002", "DOCTOR", "WAIKE", "ORG001");

    /** 一份已归档的 OFD：返回 files_info.id；科室决定权限替身是否放行 */
    protected long archived(String title, String deptCode) {
        // A random id between 1e12 and 9e12. The files_type and files_index rows take id+1 and
        // id+2, so the three inserts stay linked through file_id.
        long fileId = ThreadLocalRandom.current().nextLong(1_000_000_000_000L, 9_000_000_000_000L);
        byte[] b = ofd(null, title);
        // store keeps the bytes under the random p9test/ key, and that key is written into
        // files_type.store_key so that copy-in can find the stored object.
        String key = store("p9test/" + suffix() + "/" + title + ".ofd", b, null);
        jdbc.update("INSERT INTO files_info (id, name, file_type, mime_type) VALUES (?, ?, 'OFD', 'application/ofd')",
                fileId, title + ".ofd");
        jdbc.update("INSERT INTO files_type (id, file_id, file_type, file_size, store_type, store_key, encrypt_type)"
                + " VALUES (?, ?, 'OFD', ?, 'LOCAL', ?, 'NONE')", fileId + 1, fileId, (long) b.length, key);
        // The row is inserted with status PUBLISHED and the given dept_code.
        jdbc.update("INSERT INTO files_index (id, file_id, doc_title, dept_code, status) VALUES (?, ?, ?, ?, 'PUBLISHED')",
                fileId + 2, fileId, title, deptCode);
        return fileId;
    }

    protected <T> T ok(Map<String, Object> r) {
        // The whole response is put in the failure message, so a wrong code shows its error text.
        assertThat(code(r)).as("%s", r).isEqualTo(200);
        return data(r);
    }

    protected Map<String, Object> get(HttpHeaders h, String url) {
        return call(HttpMethod.GET, url, h, null);
    }

    protected Map<String, Object> post(HttpHeaders h, String url, Object body) {
        return call(HttpMethod.POST, url, h, body);
    }

    protected String folder(HttpHeaders h, Object parentId, String name) {
        Map<String, Object> vo = ok(post(h, "/personal/folder", Map.of("parentId", parentId, "folderName", name)));
        // Ids come back as strings whatever JSON number type the response used, so they can go
        // straight into later request bodies and URLs.
        return String.valueOf(vo.get("id"));
    }

    protected String upload(HttpHeaders h, Object folderId, String name, byte[] bytes) {
        LinkedMultiValueMap<String, Object> form = new LinkedMultiValueMap<>();
        // ByteArrayResource has no filename by default, and Spring's multipart writer then sends
        // the part without a filename. The override makes it a file part named as given.
        form.add("file", new ByteArrayResource(bytes) {
            @Override
            public String getFilename() {
                return name;
            }
        });
        form.add("folderId", String.valueOf(folderId));
        HttpHeaders hh = new HttpHeaders();
        // Copies the user headers first and then replaces the content type, so the shared U1/U2
        // header objects are not changed.
        hh.putAll(h);
        hh.setContentType(MediaType.MULTIPART_FORM_DATA);
        Map<String, Object> vo = ok(rest.exchange("/personal/doc/upload", HttpMethod.POST, new HttpEntity<>(form, hh), JSON).getBody());
        return String.valueOf(vo.get("docId"));
    }

    protected List<String> copyIn(HttpHeaders h, Object folderId, Object... fileIds) {
        Map<String, Object> vo = ok(post(h, "/personal/doc/copy-in", Map.of("folderId", folderId, "sourceFileInfoIds", List.of(fileIds))));
        // Returns only the successDocIds list; skipped files are not in it, so a repeat copy-in
        // gives an empty list.
        return ((List<?>) vo.get("successDocIds")).stream().map(String::valueOf).toList();
    }

    protected ResponseEntity<byte[]> bytes(HttpHeaders h, HttpMethod m, String url, Object body) {
        HttpHeaders hh = new HttpHeaders();
        hh.putAll(h);
        // Returns the raw byte body instead of the JSON map.
        hh.setContentType(MediaType.APPLICATION_JSON);
        return rest.exchange(url, m, new HttpEntity<>(body, hh), byte[].class);
    }

    protected static String str(Object o) {
        return String.valueOf(o);
    }
}
