/*
 * Shared base for the files tests. archive posts a document to /document/external/receive as
 * DOCTOR after storing the same OFD bytes twice through store: SM4-encrypted with KEY as the
 * storage object, and plain as the fileUrl source. It then resolves fileId and indexId from the
 * returned docId. esDoc reads documents back from the ES endpoint under STUBS, operLogTitles reads
 * recent op-log titles, and unzip turns ZIP bytes into an ordered map.
 */
package com.weldanex.index.files;

import com.weldanex.index.support.ApiTestSupport;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;

/**
 * 文件与访问接口测试的公共部分：经归档接口造一篇 OFD 文档（明文放 fileUrl，SM4 密文作存储对象），
 * 替身地址与 ES 替身查询。
 */
abstract class FilesApiTestSupport extends ApiTestSupport {

    /**
     * The STUBS_URL environment variable overrides the local default.
     */
    static final String STUBS = System.getenv().getOrDefault("STUBS_URL", "http://127.0.0.1:9090");
    /**
     * Hex of the SM4 key, sent as sm4KeyHex and expected back as encryptKey and decryptKey.
     */
    static final String KEY = "0123456789abcdef0123456789abcdef";
    static final HttpHeaders DOCTOR = user("1001", "DOCTOR", "NEIKE", "ORG001");

    /** 归档所得：接口返回的 docId、库中 fileId/indexId、原文字节、存储 key、文件名 */
    record Doc(String docId, long fileId, long indexId, byte[] bytes, String storeKey, String name) {
    }

    /** 归档一篇文档（患者 2001 为所有者，医生 1001 内科创建）；format 为 OFD 时页文字可抽取 */
    Doc archive(String title, String format) {
        // A fresh suffix per call keeps both store keys distinct.
        String u = suffix();
        byte[] bytes = ofd(title, "出院小结 " + title);
        String key = store("files-test/" + u + ".enc", bytes, KEY);
        Map<String, Object> body = sourceData(title, "ORG001", "NEIKE", "1001", "2001", store("files-test/" + u + ".plain", bytes, null));
        body.put("docType", "DISCHARGE");
        body.put("sourceFormat", format);
        body.put("clinical", Map.of("visitType", "INPATIENT", "diagnosisName", "阑尾炎"));
        // storagePath is the encrypted object, so Doc.storeKey is the .enc key.
        body.put("storageResult", Map.of("fileSize", bytes.length, "storageType", "LOCAL", "storagePath", key, "sm4KeyHex", KEY));
        Map<String, Object> r = call(HttpMethod.POST, "/document/external/receive", DOCTOR, body);
        String docId = (String) ((Map<?, ?>) data(r)).get("docId");
        long fileId = fileIdOf(docId);
        long indexId = indexIdOf(fileId);
        // The name is the title plus the lowercased format, for example "打包x" with TXT gives
        // "打包x.txt". The bytes are OFD either way.
        return new Doc(docId, fileId, indexId, bytes, key, title + "." + format.toLowerCase());
    }

    /** ES 替身中 medical_doc_index/_doc/{id} 的 _source，不存在为 null */
    @SuppressWarnings("unchecked")
    Map<String, Object> esDoc(Object id) {
        var resp = rest.exchange(STUBS + "/es/medical_doc_index/_doc/" + id, HttpMethod.GET, null, JSON);
        // Any non-2xx status yields null.
        return resp.getStatusCode().is2xxSuccessful() ? (Map<String, Object>) resp.getBody().get("_source") : null;
    }

    /** 操作日志替身里某操作人的日志标题 */
    List<Object> operLogTitles(String operatorId) {
        List<Map<String, Object>> logs = data(call(HttpMethod.GET, STUBS + "/oplog/get-recent-logs?limit=50&operatorId=" + operatorId, null, null));
        return logs.stream().map(l -> l.get("title")).toList();
    }

    static Map<String, byte[]> unzip(byte[] zip) throws IOException {
        Map<String, byte[]> entries = new LinkedHashMap<>();
        try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip))) {
            // Each entry is read in full, in stream order. A repeated name would overwrite the
            // earlier one.
            for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
                entries.put(e.getName(), in.readAllBytes());
            }
        }
        return entries;
    }
}
