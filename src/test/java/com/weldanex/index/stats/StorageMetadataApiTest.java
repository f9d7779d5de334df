/*
 * Exercises the storage statistics and metadata field configuration endpoints over HTTP, checking
 * each answer against rows the test writes or reads through JDBC. The storage test seeds one live
 * and one soft-deleted row in files_type and files_index, compares the overview totals with the
 * same SQL aggregates run here, and removes its rows in a finally block. The metadata test creates
 * one config row, reads it through every lookup and list endpoint, updates it and reads again,
 * then deletes it and checks that it is gone.
 */
package com.weldanex.index.stats;

import static org.assertj.core.api.Assertions.assertThat;

import com.weldanex.index.support.ApiTestSupport;

import java.time.YearMonth;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.springframework.http.HttpMethod;

/**
 * 存储统计与元数据字段配置
 */
class StorageMetadataApiTest extends ApiTestSupport {

    private static final String STORAGE = "/document/stats/storage";
    private static final String CONFIG = "/document/metadata/config";

    /**
     * Plain GET with no extra headers; a null body leaves the content type unset in call.
     */
    private Map<String, Object> get(String url) {
        return call(HttpMethod.GET, url, null, null);
    }

    /**
     * Reads the answer's data as a list of config maps and keeps each one's fieldKey, so
     * assertions can test membership of this run's key; a non-list data fails with
     * ClassCastException.
     */
    private List<Object> fieldKeys(String url) {
        return ((List<?>) data(get(url))).stream().<Object>map(c -> ((Map<?, ?>) c).get("fieldKey")).toList();
    }

    @Test
    void storageStatisticsCountArchivedFiles() {
        // An eight-character random suffix makes the file type unique to this run, so the by-type
        // group found later holds only the two seeded rows.
        String sfx = UUID.randomUUID().toString().substring(0, 8);
        // Shifting right by two before Math.abs keeps the value within [0, 2^61], so id + 1 cannot
        // overflow, and the shifted value is never Long.MIN_VALUE, whose abs stays negative.
        long id = Math.abs(UUID.randomUUID().getMostSignificantBits() >> 2);
        // 一份未删除、一份已删除的文件版本：只有未删除的计入
        jdbc.update("INSERT INTO files_type (id, file_type, file_size, deleted) VALUES (?, ?, 1000, 0), (?, ?, 500, 1)",
                id, "T" + sfx, id + 1, "T" + sfx);
        jdbc.update("INSERT INTO files_index (id, status, doc_category) VALUES (?, 'PUBLISHED', 'EMR'), (?, 'DELETED', 'EMR')", id, id + 1);
        try {
            Map<String, Object> type = data(get(STORAGE + "/type"));
            // The service is expected to report local disk storage with a configured base path.
            assertThat(type).containsEntry("storageType", "LOCAL").containsEntry("storageTypeName", "本地磁盘存储");
            assertThat(type.get("basePath")).isNotNull();

            Map<String, Object> overview = data(get(STORAGE + "/overview"));
            // Expected totals use the same aggregates over the whole tables, so the check holds
            // whatever other rows exist, while the seeded DELETED and deleted = 1 rows must be
            // left out.
            long docs = jdbc.queryForObject("SELECT count(*) FROM files_index WHERE status <> 'DELETED'", Long.class);
            // coalesce turns the sum over no rows into 0 instead of null, which would fail the
            // unboxing.
            long size = jdbc.queryForObject("SELECT coalesce(sum(file_size), 0) FROM files_type WHERE deleted = 0", Long.class);
            // num accepts Integer or Long, whichever size the JSON numbers came back as.
            assertThat(List.of(num(overview.get("totalDocCount")), num(overview.get("totalFileSize")))).containsExactly(docs, size);
            assertThat((List<?>) overview.get("diskInfoList")).isNotEmpty();
            Map<String, Object> disk = data(get(STORAGE + "/disk"));
            // The disk endpoint lists disks but leaves the document total unset.
            assertThat(disk.get("totalDocCount")).isNull();
            assertThat((List<?>) disk.get("diskInfoList")).isNotEmpty();

            // orElseThrow fails the test if the service produced no group for this run's file
            // type.
            Map<?, ?> mine = ((List<?>) data(get(STORAGE + "/by-type"))).stream().map(o -> (Map<?, ?>) o)
                    .filter(m -> ("T" + sfx).equals(m.get("fileType"))).findFirst().orElseThrow();
            // Only the 1000-byte live version counts: one file, 1000 bytes; the 500-byte deleted
            // version is excluded.
            assertThat(List.of(num(mine.get("fileCount")), num(mine.get("totalSize")))).containsExactly(1L, 1000L);

            // 按月新到旧；months 非正数按 12
            List<?> trend = data(get(STORAGE + "/trend?months=0"));
            Map<?, ?> first = (Map<?, ?>) trend.get(0);
            // Even with months=0 the newest entry must be the current month in yyyy-MM form.
            assertThat(first.get("month")).isEqualTo(YearMonth.now().toString());
            // The comparator b.compareTo(a) requires descending order; yyyy-MM strings sort in the
            // same order as the months they name.
            assertThat(trend).extracting(t -> (String) ((Map<?, ?>) t).get("month")).isSortedAccordingTo((a, b) -> b.compareTo(a));
            // months=1 yields just one month.
            assertThat((List<?>) data(get(STORAGE + "/trend?months=1"))).hasSize(1);
        } finally {
            // Runs even when an assertion fails, removing both seeded ids from both tables.
            jdbc.update("DELETE FROM files_type WHERE id IN (?, ?)", id, id + 1);
            jdbc.update("DELETE FROM files_index WHERE id IN (?, ?)", id, id + 1);
        }
    }

    @Test
    void metadataConfigCrudStaysRightThroughCache() {
        String sfx = UUID.randomUUID().toString().substring(0, 8);
        // Both categories carry the suffix, so no other run's rows can put them into the
        // categories list.
        String key = "mk_" + sfx, cat = "EMR_" + sfx, cat2 = "LIS_" + sfx;
        // status 0 is sent, yet the read-back below expects status 1.
        Map<String, Object> created = call(HttpMethod.POST, CONFIG + "/create", null, Map.of("fieldKey", key,
                "category", cat, "fieldType", "STRING", "searchable", 1, "required", 1, "sort", 2, "status", 0));
        // data holds the new id; String.valueOf makes it usable in paths whether JSON gave a
        // number or text.
        String id = String.valueOf((Object) data(created));
        try {
            Map<String, Object> cfg = data(get(CONFIG + "/get/" + key));
            assertThat(cfg).containsEntry("category", cat).containsEntry("status", 1);
            assertThat(fieldKeys(CONFIG + "/list/category/" + cat)).contains(key);
            // doesNotHaveDuplicates catches the key being listed twice.
            assertThat(fieldKeys(CONFIG + "/list/searchable?category=" + cat))
                    .contains(key).doesNotHaveDuplicates();
            // cat2 has no config yet, so it must not appear.
            assertThat(this.<List<Object>>data(get(CONFIG + "/categories"))).contains(cat).doesNotContain(cat2);

            // 更新后各缓存答复随之改变
            assertThat((Object) data(call(HttpMethod.PUT, CONFIG + "/update", null, Map.of("id", id, "category", cat2, "searchable", 0))))
                    .isEqualTo(true);
            // The partial update sends only id, category and searchable; reads by key must show
            // the new values.
            assertThat(this.<Map<String, Object>>data(get(CONFIG + "/get/" + key))).containsEntry("category", cat2).containsEntry("searchable", 0);
            // The old category list must drop the key.
            assertThat(fieldKeys(CONFIG + "/list/category/" + cat)).doesNotContain(key);
            // searchable is now 0, so the new category's searchable list must not hold the key.
            assertThat(fieldKeys(CONFIG + "/list/searchable?category=" + cat2)).doesNotContain(key);
            // The entry stays active after the update.
            assertThat(fieldKeys(CONFIG + "/list/active")).contains(key);
            assertThat(this.<List<Object>>data(get(CONFIG + "/categories"))).contains(cat2).doesNotContain(cat);
        } finally {
            // Deleting in finally keeps the config from outliving a failed assertion.
            assertThat((Object) data(call(HttpMethod.DELETE, CONFIG + "/delete/" + id, null, null))).isEqualTo(true);
        }
        // After deletion a lookup by key answers with null data, not an error code.
        assertThat((Object) data(get(CONFIG + "/get/" + key))).isNull();
        assertThat(fieldKeys(CONFIG + "/list/active")).doesNotContain(key);
        // A non-numeric id answers with code 500.
        assertThat(code(call(HttpMethod.DELETE, CONFIG + "/delete/abc", null, null))).isEqualTo(500);
    }
}
