// 代替操作日志服务 med-operation-log（OperationLogFeignClient，前缀 /oplog）。日志只在内存。
// POST /oplog/save-operation-log OperationLogDTO              → 保存（operTime 缺省为收到时刻）
// GET  /oplog/get-operation-stats?operatorId=                 → [{businessType,count}]（按类型计数）
// GET  /oplog/get-recent-logs?operatorId=&limit=               → 最新 limit 条 [{operatorName,businessType,title,operateTime,ip}]
// GET  /oplog/get-daily-trend?operatorId=&days=                → 近 days 天每天一条 [{businessType:"YYYY-MM-DD",count}]
// operatorId 缺省表示全部操作人。
package com.weldanex.stubs;

import com.fasterxml.jackson.databind.JsonNode;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public final class OperationLogStub {

    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    private record Entry(JsonNode log, LocalDateTime time) {
    }

    private final List<Entry> logs = new ArrayList<>();

    public void register(StubServer s) {
        s.route("POST", "/oplog/save-operation-log", r -> {
            JsonNode log = r.json();
            if (!log.isObject()) {
                return StubServer.fail(400, "日志内容必填");
            }
            LocalDateTime time = parseTime(AuthStub.text(log, "operTime"));
            synchronized (logs) {
                logs.add(new Entry(log, time != null ? time : LocalDateTime.now()));
            }
            return StubServer.ok(null);
        });
        s.route("GET", "/oplog/get-operation-stats", r -> {
            Map<String, Long> counts = new TreeMap<>();
            for (Entry e : select(r.q("operatorId"))) {
                counts.merge(e.log.path("businessType").asText("OTHER"), 1L, Long::sum);
            }
            return StubServer.ok(stats(counts));
        });
        s.route("GET", "/oplog/get-recent-logs", r -> {
            int limit = r.q("limit") == null ? 10 : Integer.parseInt(r.q("limit"));
            List<Map<String, Object>> list = new ArrayList<>();
            List<Entry> newestFirst = new ArrayList<>(select(r.q("operatorId")));
            java.util.Collections.reverse(newestFirst);
            newestFirst.stream()
                    .sorted(Comparator.comparing(Entry::time).reversed())
                    .limit(Math.max(limit, 0))
                    .forEach(e -> {
                        Map<String, Object> row = new LinkedHashMap<>();
                        row.put("operatorName", AuthStub.text(e.log, "operatorName"));
                        row.put("businessType", AuthStub.text(e.log, "businessType"));
                        row.put("title", AuthStub.text(e.log, "title"));
                        row.put("operateTime", e.time.format(TIME));
                        row.put("ip", AuthStub.text(e.log, "operIp"));
                        list.add(row);
                    });
            return StubServer.ok(list);
        });
        s.route("GET", "/oplog/get-daily-trend", r -> {
            int days = r.q("days") == null ? 7 : Math.max(Integer.parseInt(r.q("days")), 1);
            LocalDate first = LocalDate.now().minusDays(days - 1L);
            Map<String, Long> counts = new TreeMap<>();
            for (int i = 0; i < days; i++) {
                counts.put(first.plusDays(i).toString(), 0L);
            }
            for (Entry e : select(r.q("operatorId"))) {
                counts.computeIfPresent(e.time.toLocalDate().toString(), (k, v) -> v + 1);
            }
            return StubServer.ok(stats(counts));
        });
    }

    private List<Entry> select(String operatorId) {
        synchronized (logs) {
            return logs.stream()
                    .filter(e -> operatorId == null || operatorId.isBlank()
                            || operatorId.equals(AuthStub.text(e.log, "operatorId")))
                    .toList();
        }
    }

    private static List<Map<String, Object>> stats(Map<String, Long> counts) {
        List<Map<String, Object>> list = new ArrayList<>();
        counts.forEach((k, v) -> {
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("businessType", k);
            m.put("count", v);
            list.add(m);
        });
        return list;
    }

    /** operTime 为 "yyyy-MM-dd HH:mm:ss"（OperationLogDTO 的 @JsonFormat）。 */
    private static LocalDateTime parseTime(String s) {
        return s == null || s.isBlank() ? null : LocalDateTime.parse(s.trim(), TIME);
    }
}
