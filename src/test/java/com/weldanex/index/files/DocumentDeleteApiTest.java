/*
 * Exercises the three delete endpoints against documents archived through FilesApiTestSupport. It
 * checks the stored object on disk under storageDir, the table rows for the file id and the search
 * documents. Storage delete must leave the rows in place. Full delete must clear the object,
 * files_info, each table in TABLES and both search documents, and must write an operation log
 * entry. Batch delete reports each item on its own and refuses an empty or oversized id list.
 */
package com.weldanex.index.files;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.weldanex.index.service.sync.EsSyncService;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;

/**
 * 删除：只删存储对象、完整删除一篇（对象、库表、ES 文档、检索条目）、批量删除的逐项计数。
 */
class DocumentDeleteApiTest extends FilesApiTestSupport {

    /**
     * Tables keyed by file_id that a full delete must empty. files_info is keyed by id and is
     * checked separately.
     */
    private static final List<String> TABLES = List.of("files_type", "files_index", "files_content", "files_meta",
            "files_tag_relation", "doc_source_data_snapshot");

    @Autowired
    private EsSyncService esSyncService;

    @Test
    void storageDeleteRemovesOnlyTheStoredObject() throws Exception {
        Doc d = archive("删存储" + suffix(), "OFD");
        assertEquals(200, code(call(HttpMethod.DELETE, "/file/" + d.fileId() + "/storage", DOCTOR, null)));
        assertFalse(Files.exists(Path.of(storageDir, d.storeKey())));
        assertEquals(1, rows("files_info", "id", d.fileId()));
        assertEquals(1, rows("files_type", "file_id", d.fileId()));
        // Id 1 is expected to have no file, which answers 40401.
        assertEquals(40401, code(call(HttpMethod.DELETE, "/file/1/storage", DOCTOR, null)));
    }

    @Test
    void documentDeleteRemovesObjectRowsEsDocumentsAndSearchEntry() throws Exception {
        Doc d = archive("删文档" + suffix(), "OFD");
        // Syncing first ensures both search documents, one keyed by file id and one by index id,
        // exist before the delete.
        esSyncService.syncSingleFile(d.fileId(), "REALTIME", "TEST");
        assertNotNull(esDoc(d.fileId()));
        assertNotNull(esDoc(d.indexId()));
        // A fresh operator code, so the operation-log lookup finds only this delete.
        String operator = "del" + suffix();
        HttpHeaders h = user(operator, "DOCTOR", "NEIKE", "ORG001");

        assertEquals(200, code(call(HttpMethod.DELETE, "/doc/" + d.fileId(), h, null)));
        assertFalse(Files.exists(Path.of(storageDir, d.storeKey())));
        assertEquals(0, rows("files_info", "id", d.fileId()));
        for (String table : TABLES) {
            assertEquals(0, rows(table, "file_id", d.fileId()), table);
        }
        assertNull(esDoc(d.fileId()));
        assertNull(esDoc(d.indexId()));
        assertTrue(operLogTitles(operator).contains("完整删除文档"));
    }

    @Test
    void batchDeleteAccountsForEachItem() throws Exception {
        Doc full = archive("批删" + suffix(), "OFD");
        Doc noObject = archive("批删" + suffix(), "OFD");
        // Removing the object by hand makes storage deletion fail for this item while its rows
        // still exist.
        Files.delete(Path.of(storageDir, noObject.storeKey()));

        Map<String, Object> result = data(call(HttpMethod.DELETE, "/doc/batch", DOCTOR,
                Map.of("fileIds", Arrays.asList(full.fileId(), noObject.fileId(), null))));
        // The null id counts as the one failure. The missing object does not make its item fail.
        assertEquals(List.of(3, 2, 1), List.of(result.get("total"), result.get("successCount"), result.get("failCount")));
        List<Map<String, Object>> details = (List<Map<String, Object>>) result.get("details");
        // Flags are success, storageDeleted, dbDeleted and esDeleted, in that order. The second
        // item loses only storageDeleted.
        assertEquals(List.of(true, true, true, true), flags(details.get(0)));
        assertEquals("删除成功", details.get(0).get("message"));
        assertEquals(List.of(true, false, true, true), flags(details.get(1)));
        assertEquals(List.of(false, false, false, false), flags(details.get(2)));
        assertEquals("fileId 不能为空", details.get(2).get("message"));
        // The rows of the item without an object were still deleted.
        assertEquals(0, rows("files_info", "id", noObject.fileId()));

        assertEquals(40001, code(call(HttpMethod.DELETE, "/doc/batch", DOCTOR, Map.of("fileIds", List.of()))));
        // 201 copies of one id are refused with 40001, the same code as an empty list, so the cap
        // on list size lies below 201.
        assertEquals(40001, code(call(HttpMethod.DELETE, "/doc/batch", DOCTOR,
                Map.of("fileIds", Collections.nCopies(201, 1L)))));
    }

    private static List<Object> flags(Map<String, Object> item) {
        return List.of(item.get("success"), item.get("storageDeleted"), item.get("dbDeleted"), item.get("esDeleted"));
    }

    private int rows(String table, String column, long fileId) {
        // Table and column are spliced into the SQL text, and only the file id is bound as a
        // parameter.
        return jdbc.queryForObject("SELECT count(*) FROM " + table + " WHERE " + column + " = ?", Integer.class, fileId);
    }
}
