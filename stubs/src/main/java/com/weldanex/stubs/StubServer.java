// 替身服务入口：在一个本地端口（默认 9090）上代替鉴权、权限、处理、阅读、检索、向量、操作日志七个平台服务，
// 以及向量模型（Ollama 风格 /api/embeddings）和 Elasticsearch（路径前缀 /es）。只在本机联调时使用。
// 参数（命令行 --name=value 优先，其次环境变量）：--port / STUB_PORT（9090）、--index-url / INDEX_URL
// （http://127.0.0.1:8080）、--storage-dir / STORAGE_DIR（${java.io.tmpdir}/med-index-storage）、
// --auth-data / AUTH_DATA（stubs/auth-data.json）。
package com.weldanex.stubs;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class StubServer {

    public static final ObjectMapper JSON = new ObjectMapper()
            .disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES)
            .disable(SerializationFeature.WRITE_DATES_AS_TIMESTAMPS);

    /** 一次请求：方法、路径、查询参数、路径正则分组、请求体。 */
    public static final class Req {
        public final String method;
        public final String path;
        public final Map<String, String> query;
        public final Matcher match;
        public final byte[] body;
        public final HttpExchange exchange;

        Req(String method, String path, Map<String, String> query, Matcher match, byte[] body, HttpExchange exchange) {
            this.method = method;
            this.path = path;
            this.query = query;
            this.match = match;
            this.body = body;
            this.exchange = exchange;
        }

        public String q(String name) {
            return query.get(name);
        }

        public String group(int i) {
            return URLDecoder.decode(match.group(i), StandardCharsets.UTF_8);
        }

        public String header(String name) {
            return exchange.getRequestHeaders().getFirst(name);
        }

        public JsonNode json() throws IOException {
            return body.length == 0 ? JSON.nullNode() : JSON.readTree(body);
        }
    }

    /** 应答：HTTP 状态与内容（对象按 JSON 写出，null 不写内容）。 */
    public record Answer(int status, Object body) {
    }

    @FunctionalInterface
    public interface Handler {
        Answer handle(Req req) throws Exception;
    }

    private record Route(String method, Pattern path, Handler handler) {
    }

    private final List<Route> routes = new ArrayList<>();

    public void route(String method, String pathRegex, Handler handler) {
        routes.add(new Route(method, Pattern.compile(pathRegex), handler));
    }

    /** 平台服务的统一应答 {code:200,msg:"success",data}。 */
    public static Answer ok(Object data) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("code", 200);
        m.put("msg", "success");
        m.put("data", data);
        return new Answer(200, m);
    }

    /** 平台服务的业务失败应答（HTTP 200，code 非 200）。 */
    public static Answer fail(int code, String msg) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("code", code);
        m.put("msg", msg);
        m.put("data", null);
        return new Answer(200, m);
    }

    public static Answer json(int status, Object body) {
        return new Answer(status, body);
    }

    public static String arg(String[] args, String name, String env, String def) {
        for (String a : args) {
            if (a.startsWith("--" + name + "=")) {
                return a.substring(name.length() + 3);
            }
        }
        String v = System.getenv(env);
        return v != null && !v.isBlank() ? v : def;
    }

    public static void main(String[] args) throws Exception {
        int port = Integer.parseInt(arg(args, "port", "STUB_PORT", "9090"));
        String indexUrl = arg(args, "index-url", "INDEX_URL", "http://127.0.0.1:8080");
        Path storageDir = Path.of(arg(args, "storage-dir", "STORAGE_DIR",
                Path.of(System.getProperty("java.io.tmpdir"), "med-index-storage").toString()));
        Path authData = Path.of(arg(args, "auth-data", "AUTH_DATA", "stubs/auth-data.json"));

        StubServer server = new StubServer();
        IndexClient index = new IndexClient(indexUrl);
        AuthStub auth = new AuthStub(authData);
        ElasticsearchStub es = new ElasticsearchStub();
        auth.register(server);
        new PermStub(auth, index).register(server);
        new ReaderStub().register(server);
        new ProcessStub(storageDir, index, auth).register(server);
        new SearchStub(es).register(server);
        new VectorStub().register(server);
        new OperationLogStub().register(server);
        new EmbeddingStub().register(server);
        es.register(server);

        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 64);
        http.setExecutor(Executors.newFixedThreadPool(16));
        http.createContext("/", server::dispatch);
        http.start();
        System.out.println("med-index stubs listening on 127.0.0.1:" + port
                + " index=" + indexUrl + " storage=" + storageDir + " authData=" + authData);
    }

    private void dispatch(HttpExchange ex) throws IOException {
        try (ex) {
            String method = ex.getRequestMethod();
            String path = ex.getRequestURI().getRawPath();
            Map<String, String> query = parseQuery(ex.getRequestURI().getRawQuery());
            byte[] body = ex.getRequestBody().readAllBytes();
            Answer answer = null;
            boolean pathKnown = false;
            for (Route r : routes) {
                Matcher m = r.path.matcher(path);
                if (!m.matches()) {
                    continue;
                }
                pathKnown = true;
                if (r.method.equals(method)) {
                    try {
                        answer = r.handler.handle(new Req(method, path, query, m, body, ex));
                    } catch (Exception e) {
                        e.printStackTrace();
                        // Errors on /es/ paths imitate the Elasticsearch error body only in part:
                        // real Elasticsearch also puts a root_cause array inside error and names
                        // its own exception type, while this stub always sends type "exception"
                        // with the Java exception text as reason.
                        answer = path.startsWith("/es/")
                                ? json(500, Map.of("error", Map.of("type", "exception", "reason", String.valueOf(e)), "status", 500))
                                : fail(500, "stub error: " + e);
                    }
                    break;
                }
            }
            if (answer == null) {
                answer = json(pathKnown ? 405 : 404, Map.of("error", (pathKnown ? "method not allowed: " : "no route: ") + method + " " + path));
            }
            System.out.println(method + " " + ex.getRequestURI() + " -> " + answer.status());
            write(ex, answer);
        }
    }

    private static void write(HttpExchange ex, Answer answer) throws IOException {
        byte[] out;
        if (answer.body() == null) {
            out = new byte[0];
        } else if (answer.body() instanceof byte[] b) {
            out = b;
        } else {
            out = JSON.writeValueAsBytes(answer.body());
            ex.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        }
        if (out.length == 0) {
            ex.sendResponseHeaders(answer.status(), -1);
            return;
        }
        ex.sendResponseHeaders(answer.status(), out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }

    private static Map<String, String> parseQuery(String raw) {
        Map<String, String> m = new LinkedHashMap<>();
        if (raw == null || raw.isEmpty()) {
            return m;
        }
        for (String part : raw.split("&")) {
            int i = part.indexOf('=');
            String k = URLDecoder.decode(i < 0 ? part : part.substring(0, i), StandardCharsets.UTF_8);
            String v = i < 0 ? "" : URLDecoder.decode(part.substring(i + 1), StandardCharsets.UTF_8);
            m.putIfAbsent(k, v);
        }
        return m;
    }
}
