// 调回索引服务自身的内部接口（供权限、处理两个替身查文档元数据与存储元数据）：
// GET {INDEX_URL}/internal/file/{fileId}/meta 与 GET {INDEX_URL}/internal/file/{fileId}/storage-meta，
// 两者都答 {code,msg,data}。
package com.weldanex.stubs;

import com.fasterxml.jackson.databind.JsonNode;

import java.io.IOException;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

public final class IndexClient {

    private final String baseUrl;
    private final HttpClient http = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(5)).build();

    public IndexClient(String baseUrl) {
        this.baseUrl = baseUrl.endsWith("/") ? baseUrl.substring(0, baseUrl.length() - 1) : baseUrl;
    }

    /** 文档元数据 DocMetaDTO（deptCode、ownerCode…）；文件不存在时为 null。 */
    public JsonNode fileMeta(String fileId) throws IOException, InterruptedException {
        return data("/internal/file/" + URLEncoder.encode(fileId, StandardCharsets.UTF_8) + "/meta");
    }

    /** 存储元数据 IndexFileStorageMetaDTO（storeKey、encryptKey、fileName…）；不存在时为 null。 */
    public JsonNode storageMeta(String fileId) throws IOException, InterruptedException {
        return data("/internal/file/" + URLEncoder.encode(fileId, StandardCharsets.UTF_8) + "/storage-meta");
    }

    private JsonNode data(String path) throws IOException, InterruptedException {
        HttpRequest req = HttpRequest.newBuilder(URI.create(baseUrl + path))
                .timeout(Duration.ofSeconds(10)).GET().build();
        HttpResponse<byte[]> resp = http.send(req, HttpResponse.BodyHandlers.ofByteArray());
        if (resp.statusCode() / 100 != 2) {
            throw new IOException("index " + path + " answered HTTP " + resp.statusCode());
        }
        JsonNode root = StubServer.JSON.readTree(resp.body());
        if (root.path("code").asInt(-1) != 200) {
            throw new IOException("index " + path + " answered code " + root.path("code") + ": " + root.path("msg").asText());
        }
        JsonNode data = root.get("data");
        return data == null || data.isNull() ? null : data;
    }
}
