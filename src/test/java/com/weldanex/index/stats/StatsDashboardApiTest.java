/*
 * Sets up one shared dataset through the real archiving endpoint, then checks how archive
 * statistics, dashboard figures and snapshot queries count it for each role. @BeforeAll archives
 * five documents for two doctors in two departments and two patients, all in one organisation, and
 * records their docIds in archiving order. Every test reads the same data, so counts for this
 * run's departments, doctors and patients are exact, while system-wide totals are checked only as
 * lower bounds. Tests that add rows through jdbc delete them in finally blocks, so the other tests
 * still see five documents.
 */
package com.weldanex.index.stats;

import static org.assertj.core.api.Assertions.assertThat;

import com.weldanex.index.support.ApiTestSupport;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestInstance;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;

/**
 * 档案统计、首页看板与源数据快照：经归档流水线为两个科室、两位医生、两位患者归档五份文档后，按角色调用各接口。
 * 医生 A（科室 A）：EMR→患者 A、LIS→患者 B；医生 B（科室 B）：EMR→患者 A、PACS→患者 B、EMR→患者 B。
 */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class StatsDashboardApiTest extends ApiTestSupport {

    private final String sfx = suffix();
    private final String deptA = "NK" + sfx, deptB = "WK" + sfx;
    private final String docA = "DA" + sfx, docB = "DB" + sfx;
    private final String patA = "PA" + sfx, patB = "PB" + sfx;
    /**
     * In archiving order: 0 A/patA/EMR, 1 A/patB/LIS, 2 B/patA/EMR, 3 B/patB/PACS, 4 B/patB/EMR.
     */
    private final List<String> docIds = new ArrayList<>();

    @BeforeAll
    void archiveDocuments() throws Exception {
        // All five archives point at the same stored OFD.
        String fileUrl = store("stats-" + sfx + ".ofd", ofd(null, "门诊病历 统计测试"), null);
        archive(docA, deptA, patA, "EMR", fileUrl);
        archive(docA, deptA, patB, "LIS", fileUrl);
        archive(docB, deptB, patA, "EMR", fileUrl);
        archive(docB, deptB, patB, "PACS", fileUrl);
        archive(docB, deptB, patB, "EMR", fileUrl);
    }

    private void archive(String doctor, String dept, String patient, String docType, String fileUrl) {
        Map<String, Object> body = sourceData(docType + "-" + patient, "ORG" + sfx, dept, doctor, patient, fileUrl);
        body.put("docType", docType);
        // The request is sent as the archiving doctor, so that doctor is the creator and operator
        // that later counts are keyed on.
        Map<String, Object> r = call(HttpMethod.POST, "/document/external/receive", doctor(doctor, dept), body);
        assertThat(code(r)).as(String.valueOf(r)).isEqualTo(200);
        // Records the docId from each 200 response.
        docIds.add((String) this.<Map<String, Object>>data(r).get("docId"));
    }

    private static HttpHeaders doctor(String id, String dept) {
        HttpHeaders h = user(id, "DOCTOR", null, null);
        // 科室 ID 与科室编码不同：统计须按归档记下的科室编码
        h.set("X-Dept-Id", "9" + id.length());
        h.set("X-Dept-Code", dept);
        return h;
    }

    private static final HttpHeaders ADMIN = user("1", "SYSTEM_ADMIN", null, null);

    private Map<String, Object> get(String url, HttpHeaders h) {
        return call(HttpMethod.GET, url, h, null);
    }

    /** 分类编码 → 件数 */
    private static Map<String, Long> categories(Object list) {
        // A TreeMap keyed by docCategory, so the result compares equal to Map.of(...) whatever
        // order the list came in.
        Map<String, Long> m = new java.util.TreeMap<>();
        for (Object o : (List<?>) list) {
            Map<?, ?> c = (Map<?, ?>) o;
            m.put((String) c.get("docCategory"), num(c.get("count")));
        }
        return m;
    }

    private static Map<?, ?> find(List<?> list, String key, Object value) {
        // Returns the first map whose key equals value, or null when none does.
        return (Map<?, ?>) list.stream().filter(o -> value.equals(((Map<?, ?>) o).get(key))).findFirst().orElse(null);
    }

    @Test
    void archiveStatsCountPerDimensionAndRole() {
        // Other data in the database also counts toward the admin's system-wide total, so only
        // this run's departments are checked exactly.
        Map<String, Object> all = data(get("/stats/archive?dimension=ALL", ADMIN));
        List<?> depts = (List<?>) all.get("deptStats");
        assertThat(num(find(depts, "deptCode", deptA).get("totalArchived"))).isEqualTo(2);
        assertThat(categories(find(depts, "deptCode", deptB).get("categoryStats"))).isEqualTo(Map.of("EMR", 2L, "PACS", 1L));
        assertThat(num(all.get("totalArchived"))).isGreaterThanOrEqualTo(5);
        // 空维度即 ALL；维度不分大小写
        assertThat(this.<Map<String, Object>>data(get("/stats/archive?dimension=", ADMIN)).get("dimension")).isEqualTo("ALL");

        // The lowercase dimension still resolves. Doctor B sees only department B: one dept entry
        // and 3 archives, all made today, so the first trend point is 3.
        Map<String, Object> dept = data(get("/stats/archive?dimension=dept", doctor(docB, deptB)));
        assertThat(num(dept.get("totalArchived"))).isEqualTo(3);
        assertThat((List<?>) dept.get("deptStats")).hasSize(1);
        assertThat(num(((Map<?, ?>) ((List<?>) dept.get("recentTrend")).get(0)).get("count"))).isEqualTo(3);

        // The PERSONAL dimension for a doctor counts documents they created (2 for doctor A). For
        // a patient it counts documents about them: patient B has LIS, PACS and EMR, so 3.
        Map<String, Object> mine = data(get("/stats/archive?dimension=PERSONAL", doctor(docA, deptA)));
        assertThat(num(mine.get("totalArchived"))).isEqualTo(2);
        assertThat(categories(mine.get("categoryStats"))).isEqualTo(Map.of("EMR", 1L, "LIS", 1L));
        Map<String, Object> pat = data(get("/stats/archive?dimension=PERSONAL", user(patB, "PATIENT", null, null)));
        assertThat(categories(pat.get("categoryStats"))).isEqualTo(Map.of("EMR", 1L, "LIS", 1L, "PACS", 1L));
        assertThat(num(((Map<?, ?>) pat.get("personalStats")).get("totalArchived"))).isEqualTo(3);
        // 从未归档的医生：个人统计为 0，而不是全部文档
        HttpHeaders nobody = doctor("DN" + sfx, deptA);
        assertThat(num(this.<Map<String, Object>>data(get("/stats/archive?dimension=PERSONAL", nobody)).get("totalArchived"))).isZero();
    }

    @Test
    void archiveStatsRefuseDimensionsByRole() {
        // DOCTOR may not use ALL and PATIENT may not use DEPT (40301). MONTH is not a dimension
        // (40001). A doctor with no department header cannot use DEPT (40002). No user headers
        // gives 40101.
        assertThat(code(get("/stats/archive?dimension=ALL", doctor(docA, deptA)))).isEqualTo(40301);
        assertThat(code(get("/stats/archive?dimension=DEPT", user(patA, "PATIENT", null, null)))).isEqualTo(40301);
        assertThat(code(get("/stats/archive?dimension=MONTH", ADMIN))).isEqualTo(40001);
        assertThat(code(get("/stats/archive?dimension=DEPT", user(docA, "DOCTOR", null, null)))).isEqualTo(40002);
        assertThat(code(get("/stats/archive?dimension=ALL", null))).isEqualTo(40101);
    }

    @Test
    void dashboardAnswersEachRole() {
        HttpHeaders da = doctor(docA, deptA), db = doctor(docB, deptB), pa = user(patA, "PATIENT", null, null);
        // For doctor B, totalDocCount and todayNewCount are both 3 because all three archives were
        // made today, and the user total is left null.
        Map<String, Object> admin = data(get("/document/dashboard/summary", ADMIN));
        assertThat(num(admin.get("totalDocCount"))).isGreaterThanOrEqualTo(5);
        assertThat(num(admin.get("totalOpCount"))).isGreaterThanOrEqualTo(5);
        Map<String, Object> sumB = data(get("/document/dashboard/summary", db));
        assertThat(num(sumB.get("totalDocCount"))).isEqualTo(3);
        assertThat(num(sumB.get("todayNewCount"))).isEqualTo(3);
        assertThat(sumB.get("totalUserCount")).isNull();
        // Patient A appears in two documents, docIds 0 and 2.
        assertThat(num(this.<Map<String, Object>>data(get("/document/dashboard/summary", pa)).get("totalDocCount"))).isEqualTo(2);

        // System status is for the admin only; a doctor gets a plain 403.
        assertThat(code(get("/document/dashboard/system-status", da))).isEqualTo(403);
        assertThat(this.<Map<String, Object>>data(get("/document/dashboard/system-status", ADMIN)).get("dbStatus")).isEqualTo("正常");

        // 操作数来自操作日志替身记下的归档操作（@OperLog，操作人为发起归档的医生）
        assertThat(num(this.<Map<String, Object>>data(get("/document/dashboard/operation-stats", db)).get("archiveCount"))).isEqualTo(3);
        // Doctor A archived twice, so limit=2 returns both operations. For doctor B, limit=0 still
        // returns all three of B's operations rather than none, and with no headers the list is
        // empty.
        List<?> logs = data(get("/document/dashboard/recent-logs?limit=2", da));
        assertThat(logs).hasSize(2).allSatisfy(l -> assertThat(((Map<?, ?>) l).get("operationTypeName")).isEqualTo("归档/新增"));
        assertThat((List<?>) data(get("/document/dashboard/recent-logs?limit=0", db))).hasSize(3);
        assertThat((List<?>) data(get("/document/dashboard/recent-logs", null))).isEmpty();

        // A doctor sees only their own department, so its share is 100.0 percent. The admin's row
        // for department B shows 3 documents from 1 distinct user, and a patient gets no rows.
        List<?> deptStats = data(get("/document/dashboard/dept-stats", da));
        assertThat(deptStats).hasSize(1);
        assertThat(((Map<?, ?>) deptStats.get(0)).get("deptCode")).isEqualTo(deptA);
        assertThat(num(((Map<?, ?>) deptStats.get(0)).get("docCount"))).isEqualTo(2);
        assertThat(((Map<?, ?>) deptStats.get(0)).get("percentage")).isEqualTo(100.0);
        Map<?, ?> adminB = find(data(get("/document/dashboard/dept-stats", ADMIN)), "deptCode", deptB);
        assertThat(num(adminB.get("docCount"))).isEqualTo(3);
        assertThat(num(adminB.get("userCount"))).isEqualTo(1);
        assertThat((List<?>) data(get("/document/dashboard/dept-stats", pa))).isEmpty();

        // The patient's trend has a single day, today, holding their two archives.
        List<?> patTrend = data(get("/document/dashboard/daily-trend", pa));
        assertThat(patTrend).hasSize(1);
        assertThat(num(((Map<?, ?>) patTrend.get(0)).get("archiveCount"))).isEqualTo(2);
        assertThat(this.<Map<String, Object>>data(get("/document/dashboard/health-check", db)).get("pendingStatus")).isEqualTo("正常");
    }

    @Test
    void dailyTrendMergesArchivesWithOperations() {
        String today = LocalDate.now().toString(), earlier = LocalDate.now().minusDays(3).toString();
        // The creator id is read from index_users by doctor A's code, so the extra row counts as
        // doctor A's own archive.
        Long creator = jdbc.queryForObject("SELECT id FROM index_users WHERE code = ?", Long.class, docA);
        // The UUID bits are shifted right and made non-negative to give a random positive row id;
        // the row is deleted in finally.
        long id = Math.abs(UUID.randomUUID().getMostSignificantBits() >> 2);
        // 三天前的一份归档：当天只有归档数，没有操作日志
        jdbc.update("INSERT INTO files_index (id, creator_id, dept_code, doc_category, status, create_time) "
                + "VALUES (?, ?, ?, 'EMR', 'PUBLISHED', now() - interval '3 days')", id, creator, deptA);
        try {
            List<?> days = data(get("/document/dashboard/daily-trend?days=7", doctor(docA, deptA)));
            Map<?, ?> t = find(days, "date", today), e = find(days, "date", earlier);
            // Today holds 2 archives and 2 upload operations from setup and no downloads. Three
            // days ago holds only the inserted archive, with no operation log.
            assertThat(List.of(num(t.get("archiveCount")), num(t.get("uploadCount")), num(t.get("downloadCount")))).containsExactly(2L, 2L, 0L);
            assertThat(List.of(num(e.get("archiveCount")), num(e.get("uploadCount")))).containsExactly(1L, 0L);
            // At least 7 days come back, sorted and without duplicate dates, so days with nothing
            // are included too.
            assertThat(days).hasSizeGreaterThanOrEqualTo(7)
                    .extracting(d -> (String) ((Map<?, ?>) d).get("date")).isSorted().doesNotHaveDuplicates();
            // With days=2 the window no longer reaches three days back.
            assertThat(find(data(get("/document/dashboard/daily-trend?days=2", doctor(docA, deptA))), "date", earlier)).isNull();
        } finally {
            jdbc.update("DELETE FROM files_index WHERE id = ?", id);
        }
    }

    @Test
    void healthCheckThresholds() {
        String code = "DH" + sfx;
        long user = Math.abs(UUID.randomUUID().getMostSignificantBits() >> 2);
        // Inserts a user for the new doctor code, so the DRAFT rows below belong only to this test
        // and pendingDocCount starts at 0.
        jdbc.update("INSERT INTO index_users (id, code, name, deleted) VALUES (?, ?, ?, 0)", user, code, code);
        HttpHeaders h = doctor(code, deptA);
        long failBase = Math.abs(UUID.randomUUID().getMostSignificantBits() >> 8);
        try {
            String[] expected = {"正常", "警告", "危险"};
            // Adds rows cumulatively up to 49, 50 and 100 pending documents, and expects the three
            // pendingStatus labels in order. So 49 keeps the first label, 50 switches to the
            // second and 100 to the third.
            int[] totals = {49, 50, 100};
            int done = 0;
            for (int i = 0; i < totals.length; i++) {
                jdbc.update("INSERT INTO files_index (id, creator_id, dept_code, status) "
                        + "SELECT ? + g, ?, ?, 'DRAFT' FROM generate_series(1, ?) g", user + done, user, deptA, totals[i] - done);
                done = totals[i];
                Map<String, Object> hc = data(get("/document/dashboard/health-check", h));
                assertThat(num(hc.get("pendingDocCount"))).isEqualTo(done);
                assertThat(hc.get("pendingStatus")).as("pending %d", done).isEqualTo(expected[i]);
            }
            // 50 条同步失败记录：看板为危险，系统状态为警告
            jdbc.update("INSERT INTO es_sync_log (id, target_type, target_id, sync_status, create_time) "
                    + "SELECT ? + g, 'FILE', g, 'FAILED', now() - interval '2 days' FROM generate_series(1, 50) g", failBase);
            // The same 50 two-day-old FAILED sync rows get the third label on the dashboard health
            // check but the second in the admin's system status.
            assertThat(this.<Map<String, Object>>data(get("/document/dashboard/health-check", h)).get("syncStatus")).isEqualTo("危险");
            assertThat(this.<Map<String, Object>>data(get("/document/dashboard/system-status", ADMIN)).get("esSyncStatus")).isEqualTo("警告");
        } finally {
            // Deletes exactly ids failBase+1..failBase+50, the range inserted above.
            jdbc.update("DELETE FROM es_sync_log WHERE id > ? AND id <= ? + 50", failBase, failBase);
            jdbc.update("DELETE FROM files_index WHERE creator_id = ?", user);
            jdbc.update("DELETE FROM index_users WHERE id = ?", user);
        }
    }

    @Test
    void snapshotsOfArchivedDocuments() {
        // docIds.get(2) is doctor B's EMR for patient A; its snapshot carries the patient, the
        // creator's code and the department code from archiving.
        Map<String, Object> snap = data(get("/snapshot/doc/" + docIds.get(2), null));
        assertThat(snap).containsEntry("patientId", patA).containsEntry("creatorId", docB).containsEntry("creatorDept", deptB)
                .containsEntry("docCategory", "EMR");
        List<?> byPatient = data(get("/snapshot/patient/" + patB, null));
        // Patient B's snapshots come back newest first: docIds 4, 3, 1.
        assertThat(byPatient).extracting(s -> (String) ((Map<?, ?>) s).get("docId")).containsExactly(docIds.get(4), docIds.get(3), docIds.get(1));
        assertThat((List<?>) data(get("/snapshot/dept/" + deptA, null))).hasSize(2);
        // All five archives share one org id.
        assertThat((List<?>) data(get("/snapshot/org/" + snap.get("orgId"), null))).hasSize(5);
        // An unknown doc id gives null data rather than an error. A non-numeric org id answers
        // 500.
        assertThat((Object) data(get("/snapshot/doc/none-" + sfx, null))).isNull();
        assertThat(code(get("/snapshot/org/abc", null))).isEqualTo(500);
    }
}
