/*
 * Checks the Elasticsearch side of the index service: keyword listing, the DocGeneratedEvent path
 * from RabbitMQ into an ES document built from pages, tags and annotations, sync logs and the
 * queue endpoint, backoff retries of sync_es_tasks, and the /test endpoints. Every document comes
 * from archive, and results are read back with esDoc from the ES endpoint under STUBS. The
 * compensation test points the service's esUrl at an unreachable port by reflection and restores
 * it in finally. Between runs, due moves next_sync_time into the past so that each
 * syncPendingTasks call picks the task up.
 */
package com.weldanex.index.files;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.weldanex.common.mq.event.DocGeneratedEvent;
import com.weldanex.index.service.sync.EsSyncService;

import java.sql.Timestamp;
import java.time.Duration;
import java.time.LocalDateTime;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.amqp.rabbit.core.RabbitTemplate;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpMethod;
import org.springframework.test.util.AopTestUtils;
import org.springframework.test.util.ReflectionTestUtils;

/**
 * Elasticsearch：列表、DocGeneratedEvent 实时同步（ES 文档构建）、同步日志与队列、补偿任务的退避重试、测试接口。
 */
class EsSyncApiTest extends FilesApiTestSupport {

    /**
     * May be a Spring proxy, which is why the retry test unwraps it before touching fields.
     */
    @Autowired
    private EsSyncService esSyncService;

    @Autowired
    private RabbitTemplate rabbitTemplate;

    @Test
    void esListNewestFirstWithKeywordMatchingTitles() throws Exception {
        // A unique token makes these two documents the only keyword matches.
        String token = "q" + suffix();
        Doc older = archive("列表" + token, "OFD");
        Doc newer = archive("列表" + token, "OFD");
        Map<String, Object> page = data(call(HttpMethod.GET, "/doc/es-list?page=1&size=20&keyword=" + token, null, null));
        assertEquals(2, ((Number) page.get("total")).intValue());
        List<Map<String, Object>> list = (List<Map<String, Object>>) page.get("list");
        // Hits come newest first, so the later archive is listed first.
        assertEquals(List.of(String.valueOf(newer.fileId()), String.valueOf(older.fileId())),
                list.stream().map(m -> String.valueOf(m.get("docId"))).toList());
        // A hit's _id is the indexId, while its docId is the fileId.
        assertEquals(String.valueOf(newer.indexId()), list.get(0).get("_id"));

        // With size 1, page 2 holds the second of the two hits, the older document.
        Map<String, Object> second = data(call(HttpMethod.GET, "/doc/es-list?page=2&size=1&keyword=" + token, null, null));
        assertEquals(String.valueOf(older.fileId()), String.valueOf(((List<Map<String, Object>>) second.get("list")).get(0).get("docId")));
        // The z prefix makes the keyword match nothing. Page and size are left to their defaults.
        assertEquals(0, ((Number) ((Map<?, ?>) data(call(HttpMethod.GET, "/doc/es-list?keyword=z" + token, null, null))).get("total")).intValue());
    }

    @Test
    void docGeneratedEventBuildsTheFileDocumentWithPagesTagsAndAnnotations() throws Exception {
        Doc d = archive("同步" + suffix(), "OFD");
        // Five annotations, one each of stamp, signature, form field, bookmark and highlight. The
        // highlight therefore counts only toward totalAnnotations (5), and each of the other four
        // kinds counts 1.
        annotation(d, "STAMP_OFFICIAL", "公章", "{\"url\":\"/img/s.png\"}", null);
        annotation(d, "SIGNATURE_HAND", "签名", null, null);
        annotation(d, "FORM_FIELD_TEXT", "表单", null, "{\"field_name\":\"diag\"}");
        annotation(d, "BOOKMARK", "书签", null, "{\"depth\":2}");
        annotation(d, "HIGHLIGHT", "高亮", null, null);

        // Publishing through the exchange makes the listener do the sync asynchronously, hence the
        // polling below.
        rabbitTemplate.convertAndSend("doc.generated.exchange", "doc.generated", new DocGeneratedEvent(String.valueOf(d.fileId()), 0L));
        Map<String, Object> es = null;
        // Polls up to 100 times at 100 ms, about 10 s, until the ES document appears.
        for (int i = 0; i < 100 && es == null; i++) {
            Thread.sleep(100);
            es = esDoc(d.fileId());
        }
        assertNotNull(es);
        assertEquals(d.name(), es.get("docTitle"));
        assertEquals("CLINICAL", es.get("docCategory"));
        // The tag follows from visitType INPATIENT in the clinical data that archive sends.
        assertTrue(((List<?>) es.get("tags")).contains("SYS_VISIT_INPATIENT"));
        assertEquals(List.of(5, 1, 1, 1, 1, true, true), List.of(es.get("totalAnnotations"), es.get("stampCount"),
                es.get("signatureCount"), es.get("formFieldCount"), es.get("bookmarkCount"), es.get("hasStamp"), es.get("hasSignature")));
        // imageUrl comes from rich_content's url, fieldName from extra_data's field_name. depth
        // comes back as the string "2", though it was stored as a JSON number.
        assertEquals("/img/s.png", ((Map<?, ?>) ((List<?>) es.get("stamps")).get(0)).get("imageUrl"));
        assertEquals("diag", ((Map<?, ?>) ((List<?>) es.get("formFields")).get(0)).get("fieldName"));
        assertEquals("2", ((Map<?, ?>) ((List<?>) es.get("bookmarks")).get(0)).get("depth"));
        Map<String, Object> page = ((List<Map<String, Object>>) es.get("pages")).get(0);
        // The page text comes from the OFD body "出院小结 " + title, so it contains the file name
        // minus ".ofd".
        assertTrue(((String) page.get("pageContent")).contains(d.name().replace(".ofd", "")));
        assertEquals(5, page.get("annotationCount"));
        // The bbox is rebuilt as doubles from the columns inserted as 1, 2, 3, 4.
        assertEquals(Map.of("x", 1.0, "y", 2.0, "width", 3.0, "height", 4.0),
                ((List<Map<String, Object>>) page.get("annotations")).get(0).get("bbox"));
        // Exactly one SUCCESS log is written, with operator MQ_EVENT, for the event path.
        assertEquals(1, jdbc.queryForObject("SELECT count(*) FROM sync_logs WHERE file_id = ? AND status = 'SUCCESS' AND operator_id = 'MQ_EVENT'",
                Integer.class, d.fileId()));

        // Logs are addressed by FILES_INDEX and the indexId, which also serves as esDocId.
        List<Map<String, Object>> logs = data(call(HttpMethod.GET, "/sync/log/FILES_INDEX/" + d.indexId(), null, null));
        assertEquals(1, logs.size());
        assertEquals(List.of("SUCCESS", "SYNC_INDEX", String.valueOf(d.indexId())),
                List.of(logs.get(0).get("syncStatus"), logs.get(0).get("syncAction"), logs.get(0).get("esDocId")));
        assertEquals(200, code(call(HttpMethod.GET, "/sync/queue?limit=5", null, null)));
    }

    @Test
    void failedRealtimeSyncLeavesTaskThatCompensationRetriesWithBackoffAndCompletes() throws Exception {
        Doc d = archive("补偿" + suffix(), "OFD");
        // Unwrapping the proxy lets the field be set on the real bean. The finally block restores
        // it so that later syncs reach ES again.
        Object target = AopTestUtils.getTargetObject(esSyncService);
        Object esUrl = ReflectionTestUtils.getField(target, "esUrl");
        ReflectionTestUtils.setField(target, "esUrl", "http://127.0.0.1:1/es");
        try {
            // Called directly, not through MQ, so the failure is synchronous. It leaves a PENDING
            // task with retry 0 and a next try about 5 minutes out.
            esSyncService.onDocGenerated(new DocGeneratedEvent(String.valueOf(d.fileId()), 0L));
            assertTask(d, "PENDING", 0, 5);
            // 未到下次同步时间的任务不扫
            esSyncService.syncPendingTasks();
            assertTask(d, "PENDING", 0, 5);
            due(d);
            // Each failed retry doubles the wait: retry 1 gives 10 minutes, retry 2 gives 20.
            esSyncService.syncPendingTasks();
            assertTask(d, "FAILED", 1, 10);
            due(d);
            esSyncService.syncPendingTasks();
            assertTask(d, "FAILED", 2, 20);
        } finally {
            ReflectionTestUtils.setField(target, "esUrl", esUrl);
        }
        // Nothing reached ES while the URL was broken.
        assertNull(esDoc(d.fileId()));
        due(d);
        // With the URL restored, the third scan succeeds. retry_count becomes 3, so a successful
        // attempt is counted too.
        esSyncService.syncPendingTasks();
        assertEquals(List.of("SUCCESS", 3), List.of(task(d).get("status"), task(d).get("retry_count")));
        assertNotNull(esDoc(d.fileId()));
    }

    @Test
    void testEndpointsEmbedSyncAndBuildIndex() throws Exception {
        Doc d = archive("测试" + suffix(), "OFD");
        assertFalse(((List<?>) rest.getForObject("/test/embed", Map.class).get("embedding")).isEmpty());
        // Deleting the ES document first proves that syncIndex recreates it.
        rest.delete(STUBS + "/es/medical_doc_index/_doc/" + d.indexId());
        assertEquals("OK", rest.postForObject("/test/syncIndex?id=" + d.indexId(), null, String.class));
        assertEquals(d.name(), esDoc(d.indexId()).get("docTitle"));
        assertEquals("OK", rest.postForObject("/test/syncIndex?id=all", null, String.class));

        // Counts doc_meta rows whose meta_data contains the title. Archive leaves one row, and
        // buildIndex adds a second.
        String metas = "SELECT count(*) FROM files_meta WHERE file_id = ? AND meta_key = 'doc_meta' AND meta_data LIKE ?";
        String title = "%" + d.name().replace(".ofd", "") + "%";
        assertEquals(1, jdbc.queryForObject(metas, Integer.class, d.fileId(), title));
        assertEquals("OK", rest.postForObject("/test/buildIndex?id=" + d.indexId(), null, String.class));
        assertEquals(2, jdbc.queryForObject(metas, Integer.class, d.fileId(), title));
    }

    private void annotation(Doc d, String type, String text, String rich, String extra) {
        // A nanoTime id keeps rows unique. Every annotation is on page 1 with bbox 1, 2, 3, 4.
        jdbc.update("INSERT INTO files_annotation (id, file_id, page_index, annot_type, content_text, creator_name, bbox_x, bbox_y,"
                        + " bbox_width, bbox_height, rich_content, extra_data) VALUES (?, ?, 1, ?, ?, '张伟', 1, 2, 3, 4, ?, ?)",
                System.nanoTime(), d.fileId(), type, text, rich, extra);
    }

    /** 把任务的下次同步时间提到最前，下一次扫描即处理它 */
    private void due(Doc d) {
        jdbc.update("UPDATE sync_es_tasks SET next_sync_time = timestamp '2000-01-01' WHERE file_id = ?", d.fileId());
    }

    private Map<String, Object> task(Doc d) {
        return jdbc.queryForMap("SELECT * FROM sync_es_tasks WHERE file_id = ?", d.fileId());
    }

    /** 任务状态、重试次数，下次同步时间约为此刻之后 minutes 分钟 */
    private void assertTask(Doc d, String status, int retries, int minutes) {
        Map<String, Object> t = task(d);
        assertEquals(List.of(status, retries), List.of(t.get("status"), t.get("retry_count")));
        // Seconds from now to next_sync_time, allowed within 30 s of the target. For example,
        // minutes 10 passes for 571 to 629 s.
        long wait = Duration.between(LocalDateTime.now(), ((Timestamp) t.get("next_sync_time")).toLocalDateTime()).toSeconds();
        assertTrue(Math.abs(wait - minutes * 60L) < 30, "next_sync_time in " + wait + "s");
    }
}
