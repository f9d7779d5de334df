// 代替 Elasticsearch（路径前缀 /es，索引服务设 elasticsearch.url=http://127.0.0.1:9090/es）。数据只在内存，
// 索引在第一次写入时自动建立。覆盖 EsSyncService 与检索替身用到的调用：
// PUT /es/{index}/_doc/{id}（整篇替换 _source，新建 201 / 覆盖 200）、GET /es/{index}/_doc/{id}、
// DELETE /es/{index}/_doc/{id}（不存在 404）、
// POST /es/{index}/_search：query 支持 match_all、multi_match（fields 可带 ^boost；"x.keyword" 整值精确匹配，
// 其余按词命中：拉丁字母数字连续为一词、每个汉字为一词，任一词命中即匹配）、term（整值精确）；
// sort（{字段: {order: asc|desc}}、_doc；缺值排最后）、from/size、_source:false；
// 应答 hits.total.value 与 hits.hits[]._id/_score/_source。索引不存在时 _search 答 404 index_not_found_exception。
package com.weldanex.stubs;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class ElasticsearchStub {

    private static final String IDX = "([^/_][^/]*)";

    private record Doc(JsonNode source, long seq) {
    }

    private static final class Index {
        final Map<String, Doc> docs = new LinkedHashMap<>();
        long seq;
    }

    private final Map<String, Index> indices = new LinkedHashMap<>();

    public void register(StubServer s) {
        s.route("PUT", "/es/" + IDX + "/_doc/([^/]+)", r -> {
            JsonNode src = r.json();
            if (!src.isObject()) {
                return error(400, "mapper_parsing_exception", "request body must be a JSON object");
            }
            return put(r.group(1), r.group(2), src);
        });
        s.route("GET", "/es/" + IDX + "/_doc/([^/]+)", r -> get(r.group(1), r.group(2)));
        s.route("DELETE", "/es/" + IDX + "/_doc/([^/]+)", r -> delete(r.group(1), r.group(2)));
        s.route("POST", "/es/" + IDX + "/_search", r -> search(r.group(1), r.json()));
    }

    // ----------------------------------------------------------------- 文档

    public synchronized StubServer.Answer put(String index, String id, JsonNode source) {
        Index idx = indices.computeIfAbsent(index, k -> new Index());
        Doc old = idx.docs.get(id);
        // 覆盖时保留原插入次序（_doc 排序用）
        idx.docs.put(id, new Doc(source.deepCopy(), old == null ? ++idx.seq : old.seq));
        // Unlike Elasticsearch, the reply carries no _version, _seq_no or _primary_term.
        Map<String, Object> m = docInfo(index, id);
        m.put("result", old == null ? "created" : "updated");
        m.put("_shards", Map.of("total", 1, "successful", 1, "failed", 0));
        return StubServer.json(old == null ? 201 : 200, m);
    }

    private synchronized StubServer.Answer get(String index, String id) {
        Index idx = indices.get(index);
        if (idx == null) {
            return indexNotFound(index);
        }
        Doc d = idx.docs.get(id);
        Map<String, Object> m = docInfo(index, id);
        m.put("found", d != null);
        if (d == null) {
            return StubServer.json(404, m);
        }
        m.put("_source", d.source);
        return StubServer.json(200, m);
    }

    public synchronized StubServer.Answer delete(String index, String id) {
        Index idx = indices.get(index);
        Doc d = idx == null ? null : idx.docs.remove(id);
        Map<String, Object> m = docInfo(index, id);
        m.put("result", d == null ? "not_found" : "deleted");
        return StubServer.json(d == null ? 404 : 200, m);
    }

    // ----------------------------------------------------------------- 检索

    private record Hit(String id, Doc doc, double score) {
    }

    private synchronized StubServer.Answer search(String index, JsonNode body) {
        Index idx = indices.get(index);
        if (idx == null) {
            return indexNotFound(index);
        }
        JsonNode query = body.path("query");
        List<Hit> hits = new ArrayList<>();
        for (Map.Entry<String, Doc> e : idx.docs.entrySet()) {
            Double score;
            try {
                score = query.isMissingNode() || query.isNull() ? Double.valueOf(1.0) : score(query, e.getKey(), e.getValue().source);
            } catch (IllegalArgumentException ex) {
                return error(400, "parsing_exception", ex.getMessage());
            }
            if (score != null) {
                hits.add(new Hit(e.getKey(), e.getValue(), score));
            }
        }
        hits.sort(comparator(body.path("sort")));
        int from = Math.max(body.path("from").asInt(0), 0);
        int size = Math.max(body.path("size").asInt(10), 0);
        boolean withSource = !(body.has("_source") && body.get("_source").isBoolean() && !body.get("_source").asBoolean());
        List<Map<String, Object>> page = new ArrayList<>();
        // max_score covers only the returned page and is 0 with no hits, whereas Elasticsearch
        // takes it over all matches and gives null when there are none.
        double max = 0;
        // No index.max_result_window limit applies, while Elasticsearch by default rejects from +
        // size above 10,000.
        for (int i = from; i < Math.min(hits.size(), from + size); i++) {
            Hit h = hits.get(i);
            Map<String, Object> m = docInfo(index, h.id);
            // _score is filled in even when a sort is given; Elasticsearch leaves it null then
            // unless track_scores is set.
            m.put("_score", h.score);
            if (withSource) {
                m.put("_source", h.doc.source);
            }
            page.add(m);
            max = Math.max(max, h.score);
        }
        Map<String, Object> out = new LinkedHashMap<>();
        // took is a fixed 1 rather than the measured milliseconds, and no _shards block is
        // returned.
        out.put("took", 1);
        out.put("timed_out", false);
        out.put("hits", Map.of(
                "total", Map.of("value", hits.size(), "relation", "eq"),
                "max_score", max,
                "hits", page));
        return StubServer.json(200, out);
    }

    /** 文档得分；不匹配为 null。 */
    private Double score(JsonNode query, String id, JsonNode src) {
        if (!query.isObject() || query.size() != 1) {
            throw new IllegalArgumentException("query must hold exactly one clause: " + query);
        }
        String type = query.fieldNames().next();
        JsonNode q = query.get(type);
        switch (type) {
            case "match_all":
                return 1.0;
            case "multi_match": {
                String text = q.path("query").asText("");
                List<String> fields = new ArrayList<>();
                q.path("fields").forEach(f -> fields.add(f.asText()));
                // With no fields listed, only top-level fields of the source are searched, while
                // Elasticsearch falls back to index.query.default_field, which covers every field
                // by default.
                if (fields.isEmpty()) {
                    src.fieldNames().forEachRemaining(fields::add);
                }
                double best = 0;
                for (String f : fields) {
                    int caret = f.indexOf('^');
                    double boost = caret < 0 ? 1.0 : Double.parseDouble(f.substring(caret + 1));
                    // Scores are the boosted count of distinct query words found in a field, not
                    // Elasticsearch's BM25 relevance.
                    best = Math.max(best, boost * fieldScore(src, id, caret < 0 ? f : f.substring(0, caret), text));
                }
                return best > 0 ? best : null;
            }
            case "term": {
                String field = q.fieldNames().next();
                JsonNode v = q.get(field);
                String want = v.isObject() ? v.path("value").asText() : v.asText();
                String path = field.endsWith(".keyword") ? field.substring(0, field.length() - 8) : field;
                for (JsonNode val : values(src, id, path)) {
                    // The whole stored value is compared even for analysed text fields, where
                    // Elasticsearch would match against the indexed terms instead.
                    if (val.asText().equals(want)) {
                        return 1.0;
                    }
                }
                return null;
            }
            default:
                throw new IllegalArgumentException("unknown query [" + type + "]");
        }
    }

    /** "x.keyword" 整值相等得 1；其余字段：命中的查询词个数。 */
    private double fieldScore(JsonNode src, String id, String field, String text) {
        if (field.endsWith(".keyword")) {
            for (JsonNode v : values(src, id, field.substring(0, field.length() - 8))) {
                if (v.asText().equals(text)) {
                    return 1;
                }
            }
            return 0;
        }
        Set<String> fieldTokens = new HashSet<>();
        for (JsonNode v : values(src, id, field)) {
            fieldTokens.addAll(tokens(v.asText()));
        }
        int hit = 0;
        for (String t : new HashSet<>(tokens(text))) {
            if (fieldTokens.contains(t)) {
                hit++;
            }
        }
        return hit;
    }

    /** 点号路径下的全部标量值（数组展开）；"_id" 取文档 id。 */
    private static List<JsonNode> values(JsonNode src, String id, String path) {
        List<JsonNode> out = new ArrayList<>();
        if ("_id".equals(path)) {
            out.add(StubServer.JSON.getNodeFactory().textNode(id));
            return out;
        }
        collect(src, path.split("\\."), 0, out);
        return out;
    }

    private static void collect(JsonNode node, String[] parts, int i, List<JsonNode> out) {
        if (node == null || node.isNull() || node.isMissingNode()) {
            return;
        }
        if (node.isArray()) {
            node.forEach(n -> collect(n, parts, i, out));
            return;
        }
        if (i == parts.length) {
            if (node.isValueNode()) {
                out.add(node);
            }
            return;
        }
        collect(node.get(parts[i]), parts, i + 1, out);
    }

    /** 标准分词的近似：拉丁字母数字连续为一词（小写），每个汉字单独一词。 */
    static List<String> tokens(String text) {
        List<String> out = new ArrayList<>();
        StringBuilder cur = new StringBuilder();
        text.toLowerCase().codePoints().forEach(c -> {
            boolean han = Character.UnicodeScript.of(c) == Character.UnicodeScript.HAN;
            if (Character.isLetterOrDigit(c) && !han) {
                cur.appendCodePoint(c);
                return;
            }
            if (cur.length() > 0) {
                out.add(cur.toString());
                cur.setLength(0);
            }
            if (han) {
                out.add(new String(Character.toChars(c)));
            }
        });
        if (cur.length() > 0) {
            out.add(cur.toString());
        }
        return out;
    }

    private Comparator<Hit> comparator(JsonNode sort) {
        List<JsonNode> keys = new ArrayList<>();
        if (sort.isArray()) {
            sort.forEach(keys::add);
        } else if (!sort.isMissingNode() && !sort.isNull()) {
            keys.add(sort);
        }
        if (keys.isEmpty()) {
            return Comparator.comparingDouble((Hit h) -> h.score).reversed()
                    .thenComparingLong(h -> h.doc.seq);
        }
        Comparator<Hit> cmp = (a, b) -> 0;
        for (JsonNode k : keys) {
            String field = k.fieldNames().next();
            boolean desc = "desc".equalsIgnoreCase(k.get(field).path("order").asText("asc"));
            Comparator<Hit> c;
            if ("_doc".equals(field)) {
                c = Comparator.comparingLong(h -> h.doc.seq);
                c = desc ? c.reversed() : c;
            } else {
                c = (a, b) -> compareValues(first(a, field), first(b, field), desc);
            }
            cmp = cmp.thenComparing(c);
        }
        return cmp;
    }

    private static JsonNode first(Hit h, String field) {
        List<JsonNode> v = values(h.doc.source, h.id, field);
        return v.isEmpty() ? null : v.get(0);
    }

    /** 缺值始终排最后；数值按数值比，其余按文本比（ISO 时间文本按字典序即时间序）。 */
    private static int compareValues(JsonNode a, JsonNode b, boolean desc) {
        if (a == null || b == null) {
            return a == null ? (b == null ? 0 : 1) : -1;
        }
        int c = a.isNumber() && b.isNumber()
                ? Double.compare(a.asDouble(), b.asDouble())
                : a.asText().compareTo(b.asText());
        return desc ? -c : c;
    }

    // ----------------------------------------------------------------- 应答

    private static Map<String, Object> docInfo(String index, String id) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("_index", index);
        m.put("_id", id);
        return m;
    }

    private static StubServer.Answer indexNotFound(String index) {
        return error(404, "index_not_found_exception", "no such index [" + index + "]");
    }

    private static StubServer.Answer error(int status, String type, String reason) {
        ObjectNode err = StubServer.JSON.createObjectNode();
        err.putObject("error").put("type", type).put("reason", reason);
        err.put("status", status);
        return StubServer.json(status, err);
    }
}
