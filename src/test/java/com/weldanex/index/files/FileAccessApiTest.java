/*
 * Covers file meta and download by fileId and by archive docId, ZIP download with optional OFD
 * watermarking and a download audit per request, and the internal lookup endpoints. Watermarking
 * is switched through the config endpoint under STUBS and switched back off in finally. Audits are
 * counted by scanning the request log at STUB_LOG for record-doc-download POST lines.
 */
package com.weldanex.index.files;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cn.hutool.core.util.HexUtil;
import cn.hutool.crypto.SmUtil;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.junit.jupiter.api.Test;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.ResponseEntity;

/**
 * 文件元信息、下载、打包下载（水印与下载审计）与内部查询接口。
 */
class FileAccessApiTest extends FilesApiTestSupport {

    /**
     * A relative path. audits rereads this file on every call.
     */
    private static final Path STUB_LOG = Path.of("stubs/target/stubs.log");

    @Test
    void metaAndDownloadByFileIdAndByArchiveDocId() throws Exception {
        Doc d = archive("元信息" + suffix(), "OFD");
        Map<String, Object> meta = data(call(HttpMethod.GET, "/file/" + d.fileId() + "/meta", DOCTOR, null));
        assertEquals(String.valueOf(d.fileId()), String.valueOf(meta.get("fileId")));
        assertEquals(d.storeKey(), meta.get("storeKey"));
        assertEquals(KEY, meta.get("encryptKey"));
        // Meta looked up by archive docId equals meta looked up by fileId.
        assertEquals(meta, data(call(HttpMethod.GET, "/doc/" + d.docId() + "/meta", DOCTOR, null)));
        Map<String, Object> snap = jdbc.queryForMap("SELECT id_card_no_enc FROM doc_source_data_snapshot WHERE doc_id = ?", d.docId());
        // The stored ID card number is SM4 ciphertext under KEY. Decrypting it gives the plain
        // value back.
        assertEquals("110101199001011234", SmUtil.sm4(HexUtil.decodeHex(KEY)).decryptStr((String) snap.get("id_card_no_enc")));
        assertEquals(40401, code(call(HttpMethod.GET, "/file/1/meta", DOCTOR, null)));

        // All three routes return Base64 fileData equal to the plaintext, so downloads decrypt the
        // .enc object. The url is the assertion message.
        for (String url : List.of("/file/" + d.fileId() + "/download", "/doc/" + d.docId() + "/download", "/doc/download-by-ids?ids=" + d.fileId())) {
            Map<String, Object> vo = data(call(HttpMethod.GET, url, DOCTOR, null));
            assertArrayEquals(d.bytes(), Base64.getDecoder().decode((String) vo.get("fileData")), url);
            assertEquals(d.name(), vo.get("fileName"));
        }
        // Putting x in front of the docId makes it unknown.
        assertEquals(40401, code(call(HttpMethod.GET, "/doc/x" + d.docId() + "/download", DOCTOR, null)));
    }

    @Test
    void zipDownloadWatermarksOnlyOfdWhenSwitchedOnAndReportsAudit() throws Exception {
        Doc ofd = archive("打包" + suffix(), "OFD");
        Doc txt = archive("打包" + suffix(), "TXT");
        // A unique operator keeps the op-log titles to this test only.
        String operator = "zip" + suffix();
        HttpHeaders h = user(operator, "DOCTOR", "NEIKE", "ORG001");
        String ids = ofd.fileId() + "," + txt.fileId();
        // A baseline, because the log file keeps growing across tests.
        long audits = audits();

        Map<String, byte[]> plain = zip(h, ids);
        // Entry order follows the ids order, OFD then TXT, and unzip's LinkedHashMap keeps it.
        assertEquals(List.of(ofd.name(), txt.name()), List.copyOf(plain.keySet()));
        assertArrayEquals(ofd.bytes(), plain.get(ofd.name()));
        assertArrayEquals(txt.bytes(), plain.get(txt.name()));

        watermark(true);
        try {
            Map<String, byte[]> marked = zip(h, ids);
            assertArrayEquals(txt.bytes(), marked.get(txt.name()));
            // An OFD is itself a ZIP; with watermarking on, one of its parts holds a Watermark
            // annotation, while the TXT entry stays byte-for-byte unchanged.
            assertTrue(unzip(marked.get(ofd.name())).values().stream()
                    .anyMatch(b -> new String(b, StandardCharsets.UTF_8).contains("Type=\"Watermark\"")));
        } finally {
            watermark(false);
        }

        // Polls up to about 5 s for two new audit lines, one for each ZIP download.
        for (int i = 0; i < 50 && audits() < audits + 2; i++) {
            Thread.sleep(100);
        }
        assertEquals(audits + 2, audits());
        assertTrue(operLogTitles(operator).contains("批量按fileId下载"));

        // 101 ids, 1 to 101, get 40001. The ids need not exist.
        String tooMany = IntStream.rangeClosed(1, 101).mapToObj(String::valueOf).collect(Collectors.joining(","));
        assertEquals(40001, code(call(HttpMethod.GET, "/doc/download-by-ids?ids=" + tooMany, h, null)));
    }

    @Test
    void internalLookupsForTheStandIns() throws Exception {
        Doc d = archive("内部" + suffix(), "OFD");
        String file = "/internal/file/" + d.fileId();
        Map<String, Object> storage = data(call(HttpMethod.GET, file + "/storage-meta", null, null));
        assertEquals(d.storeKey(), storage.get("storeKey"));
        assertEquals(KEY, storage.get("encryptKey"));
        assertEquals("NEIKE", data(call(HttpMethod.GET, file + "/dept-code", null, null)));
        Map<String, Object> meta = data(call(HttpMethod.GET, file + "/meta", null, null));
        assertEquals("2001", meta.get("ownerCode"));
        assertEquals(String.valueOf(d.indexId()), String.valueOf(meta.get("id")));
        assertEquals("NEIKE", data(call(HttpMethod.GET, "/internal/group/" + meta.get("groupId") + "/code", null, null)));

        // For an unknown file or group, the lookups return null data, while storage-meta returns
        // 40401.
        assertNull(data(call(HttpMethod.GET, "/internal/file/1/meta", null, null)));
        assertNull(data(call(HttpMethod.GET, "/internal/file/1/dept-code", null, null)));
        assertNull(data(call(HttpMethod.GET, "/internal/group/1/code", null, null)));
        assertEquals(40401, code(call(HttpMethod.GET, "/internal/file/1/storage-meta", null, null)));
    }

    private Map<String, byte[]> zip(HttpHeaders h, String ids) throws Exception {
        // Takes raw bytes through exchange, because the body is a ZIP, not the JSON envelope.
        ResponseEntity<byte[]> resp = rest.exchange("/doc/download-by-ids?ids=" + ids, HttpMethod.GET, new HttpEntity<>(h), byte[].class);
        assertEquals("application/zip", String.valueOf(resp.getHeaders().getContentType()));
        return unzip(resp.getBody());
    }

    private void watermark(boolean on) {
        // Domain watermark, key watermark-config, text FILES-TEST. Only the enabled flag changes
        // between calls.
        Map<String, Object> body = Map.of("domain", "watermark", "configKey", "watermark-config",
                "configValue", Map.of("enabled", on, "text", "FILES-TEST"));
        assertEquals(200, code(call(HttpMethod.POST, STUBS + "/auth/config", null, body)));
    }

    /** 处理替身收下的下载审计数（替身逐条记请求日志） */
    private static long audits() throws Exception {
        try (var lines = Files.lines(STUB_LOG)) {
            // Counts only lines that start with the exact POST-and-200 prefix. try-with-resources
            // closes the file.
            return lines.filter(l -> l.startsWith("POST /process/record-doc-download -> 200")).count();
        }
    }
}
