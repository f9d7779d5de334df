/*
 * Runs the personal library's folder, document, operation-import, personal tag and task jobs
 * against the running service as U1 and U2. The SQL and tag codes show U1 is user 1001, and U2
 * receives the auto-import for 1002. Each test builds its own folders with suffix-based names,
 * uploads files or copies in archived documents, then checks results through list, tree, search
 * and download, including what the other user may not see. The import test calls med-process
 * directly at processUrl to make PDF and HTML outputs. Some steps change tables through jdbc to
 * reach states the API doesn't offer: deleted index rows, inserted tasks and back-dated
 * create_time.
 */
package com.weldanex.index.personal;

import static org.assertj.core.api.Assertions.assertThat;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipInputStream;

import org.junit.jupiter.api.Test;
import org.ofdrw.reader.ContentExtractor;
import org.ofdrw.reader.OFDReader;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.ResponseEntity;
import org.springframework.web.client.RestTemplate;

/**
 * 个人文库的五项作业经由运行中的服务：目录、文档、操作结果导入、个人标签、任务。
 */
@SuppressWarnings("unchecked")
class PersonalLibraryJobsTest extends PersonalTestSupport {

    /**
     * Base URL of the first med-process instance from simple discovery.
     */
    @Value("${spring.cloud.discovery.client.simple.instances.med-process[0].uri}")
    private String processUrl;

    @Test
    void foldersNestRenameMoveTreeBreadcrumbAndDelete() {
        // Builds A > B > C, with D beside A at root 0.
        String a = folder(U1, 0, "A-" + suffix());
        String b = folder(U1, a, "B");
        String c = folder(U1, b, "C");
        String d = folder(U1, 0, "D-" + suffix());
        ok(call(HttpMethod.PUT, "/personal/folder/" + c, U1, Map.of("folderName", "C2")));
        // Moving A under its own descendant C is refused with 41004.
        assertThat(code(post(U1, "/personal/folder/move", Map.of("id", a, "targetParentId", c)))).isEqualTo(41004);
        // B moves with C below it, so the tree becomes D > B > C.
        ok(post(U1, "/personal/folder/move", Map.of("id", b, "targetParentId", d)));
        upload(U1, c, "x.ofd", new byte[] {1, 2});

        Map<String, Object> root = ok(get(U1, "/personal/folder/tree"));
        Map<String, Object> dNode = child(root, d);
        Map<String, Object> cNode = child(child(dNode, b), c);
        // Level 4 for C shows the root node counts as level 1 (root, D, B, C), and the root also
        // heads the breadcrumb.
        assertThat(cNode).containsEntry("folderName", "C2").containsEntry("docCount", 1).containsEntry("folderLevel", 4);
        List<Map<String, Object>> crumbs = ok(get(U1, "/personal/folder/" + c + "/breadcrumb"));
        assertThat(crumbs).extracting(m -> str(m.get("id"))).containsExactly(str(root.get("id")), d, b, c);
        List<Map<String, Object>> children = ok(get(U1, "/personal/folder/" + d + "/children"));
        assertThat(children).extracting(m -> str(m.get("id"))).containsExactly(b);
        // D still holds B, so ensure-empty reports it and the delete below gets 41003.
        Map<String, Object> empty = ok(post(U1, "/personal/folder/" + d + "/ensure-empty", null));
        assertThat(empty).containsEntry("canDelete", false).containsEntry("childFolderCount", 1);
        assertThat(code(call(HttpMethod.DELETE, "/personal/folder/" + d, U1, null))).isEqualTo(41003);
        // A has been emptied by the move, so it deletes. Its children lookup then gets 41001, as
        // does U2 reading U1's folder.
        ok(call(HttpMethod.DELETE, "/personal/folder/" + a, U1, null));
        assertThat(code(get(U1, "/personal/folder/" + a + "/children"))).isEqualTo(41001);
        assertThat(code(get(U2, "/personal/folder/" + c + "/breadcrumb"))).isEqualTo(41001);
    }

    /**
     * Finds a direct child by id compared as strings, and throws if none matches.
     */
    private static Map<String, Object> child(Map<String, Object> node, String id) {
        return ((List<Map<String, Object>>) node.get("children")).stream()
                .filter(m -> id.equals(str(m.get("id")))).findFirst().orElseThrow();
    }

    @Test
    void documentsCopyInUploadBrowseEditDownloadAndDelete() throws Exception {
        String tag = suffix();
        // One NEIKE and one WAIKE archive. U1 can copy in only the NEIKE one, and the other fails
        // with 41007, its indexId reported as a string.
        long mine = archived("入院记录" + tag, "NEIKE");
        long other = archived("手术记录" + tag, "WAIKE");
        String f = folder(U1, 0, "docs-" + tag);
        String f2 = folder(U1, 0, "docs2-" + tag);
        Map<String, Object> res = ok(post(U1, "/personal/doc/copy-in", Map.of("folderId", f, "sourceFileInfoIds", List.of(mine, other))));
        assertThat(res).containsEntry("successCount", 1).containsEntry("failCount", 1);
        assertThat((List<Map<String, Object>>) res.get("fails")).singleElement()
                .satisfies(m -> assertThat(m).containsEntry("code", 41007).containsEntry("indexId", str(other)));
        String copy = str(((List<?>) res.get("successDocIds")).get(0));
        byte[] up = ofd(null, "上传" + tag);
        String upl = upload(U1, f, "上传" + tag + ".ofd", up);

        // Folder f holds the copy and the upload.
        assertThat((Integer) ((Map<String, Object>) ok(get(U1, "/personal/doc/list?folderId=" + f))).get("total")).isEqualTo(2);
        Map<String, Object> found = ok(get(U1, "/personal/doc/search?fileName=" + tag));
        assertThat(found).containsEntry("total", 2);
        Map<String, Object> detail = ok(get(U1, "/personal/doc/" + copy));
        assertThat((Map<String, Object>) detail.get("sourceIndexInfo"))
                .containsEntry("indexId", str(mine + 2)).containsEntry("ownerDeptName", "NEIKE");

        // Move, rename, pin and remark all show up on the recent entry, along with the view
        // counted by view-callback.
        ok(post(U1, "/personal/doc/move", Map.of("docIds", List.of(upl), "targetFolderId", f2)));
        ok(call(HttpMethod.PUT, "/personal/doc/" + upl + "/rename", U1, Map.of("customTitle", "新标题" + tag)));
        ok(call(HttpMethod.PUT, "/personal/doc/" + upl + "/pin", U1, Map.of("pinFlag", 1)));
        ok(call(HttpMethod.PUT, "/personal/doc/" + upl + "/remark", U1, Map.of("remark", "备注")));
        Map<String, Object> view = ok(get(U1, "/personal/doc/" + copy + "/prepare-view"));
        assertThat(view).containsEntry("prepareDocId", str(mine)).containsEntry("needPermEvaluate", true);
        ok(post(U1, "/personal/doc/view-callback", Map.of("docId", upl, "durationSec", 3, "readerSessionId", "s")));
        List<Map<String, Object>> recent = ok(get(U1, "/personal/doc/recent?limit=1"));
        assertThat(recent.get(0)).containsEntry("title", "新标题" + tag).containsEntry("pinFlag", 1)
                .containsEntry("remark", "备注").containsEntry("viewCount", 1).containsEntry("folderId", f2);

        assertThat(bytes(U1, HttpMethod.GET, "/personal/doc/" + upl + "/download", null).getBody()).isEqualTo(up);
        // Same name and bytes uploaded again into f2 is accepted. The ZIP still has 3 entries,
        // counted by entry, not by name.
        String dup = upload(U1, f2, "上传" + tag + ".ofd", up);
        ResponseEntity<byte[]> zip = bytes(U1, HttpMethod.POST, "/personal/doc/batch-download-zip", Map.of("docIds", List.of(copy, upl, dup)));
        int entries = 0;
        try (ZipInputStream z = new ZipInputStream(new ByteArrayInputStream(zip.getBody()))) {
            while (z.getNextEntry() != null) {
                entries++;
            }
        }
        assertThat(entries).isEqualTo(3);
        // 源索引已不在的副本不能再下载
        jdbc.update("DELETE FROM files_index WHERE file_id = ?", mine);
        assertThat(code(get(U1, "/personal/doc/" + copy + "/download"))).isEqualTo(41007);
        assertThat(code(post(U1, "/personal/doc/batch-download-zip", Map.of("docIds", List.of(copy))))).isEqualTo(41007);

        // 另一位用户看不到这些文档
        assertThat(code(get(U2, "/personal/doc/" + copy))).isEqualTo(41005);
        assertThat((Map<String, Object>) ok(get(U2, "/personal/doc/search?fileName=" + tag))).containsEntry("total", 0);
        assertThat(code(get(new HttpHeaders(), "/personal/doc/recent"))).isEqualTo(401);

        // DELETE takes comma-separated ids and reports all three deleted.
        Map<String, Object> del = ok(call(HttpMethod.DELETE, "/personal/doc/" + copy + "," + upl + "," + dup, U1, null));
        assertThat(del).containsEntry("deletedCount", 3);
        assertThat((Map<String, Object>) ok(get(U1, "/personal/doc/search?fileName=" + tag))).containsEntry("total", 0);
        // 已删除的文档不再参与打包与合并
        assertThat(code(post(U1, "/personal/doc/batch-download-zip", Map.of("docIds", List.of(copy))))).isEqualTo(41005);
        // Merging a deleted doc is refused in the same way.
        assertThat(code(post(U1, "/personal/task/merge", Map.of("docIds", List.of(upl, copy))))).isEqualTo(41005);
    }

    @Test
    void operationOutputsImportAndAutoImportSkipDuplicateStoreKeys() throws Exception {
        // Plain (unencrypted) source OFD under a fresh p9test path.
        String src = store("p9test/" + suffix() + "/src.ofd", ofd(null, "源文件"), null);
        RestTemplate process = new RestTemplate();
        // Converts the source to PDF and to HTML. Each result's fileUrl is used as a store key to
        // import.
        List<String> outputs = List.of("PDF", "HTML").stream().map(fmt -> str(((Map<?, ?>) process.postForObject(
                processUrl + "/process/convert-ofd", Map.of("storeKey", src, "targetFormat", fmt), Map.class).get("data")).get("fileUrl"))).toList();
        String f = folder(U1, 0, "ops-" + suffix());
        // The third item repeats the HTML store key, so it is skipped: 2 succeed, 1 is skipped.
        List<Map<String, Object>> items = List.of(
                Map.of("recordId", "R1", "storeKey", outputs.get(0), "fileName", "out.pdf"),
                Map.of("recordId", "R1", "storeKey", outputs.get(1), "fileName", "out.html"),
                Map.of("storeKey", outputs.get(1), "fileName", "again.html"));
        Map<String, Object> r = ok(post(U1, "/personal/doc/import-from-operations?folderId=" + f, items));
        assertThat(r).containsEntry("totalRequested", 3).containsEntry("successCount", 2).containsEntry("skippedCount", 1);
        Map<String, Object> page = ok(get(U1, "/personal/doc/list?folderId=" + f + "&sortBy=fileName&order=asc"));
        // Sorted by file name ascending, out.html comes before out.pdf.
        assertThat((List<Map<String, Object>>) page.get("records")).extracting(m -> m.get("fileType")).containsExactly("HTML", "PDF");
        // U2 cannot import into U1's folder.
        assertThat(code(post(U2, "/personal/doc/import-from-operations?folderId=" + f, items))).isEqualTo(41001);

        String f2 = folder(U2, 0, "auto-" + suffix());
        // Internal auto-import for user 1002 into U2's folder. The item without a storeKey fails,
        // and on a second run the item with a key is skipped as a duplicate.
        Map<String, Object> req = Map.of("userId", "1002", "folderId", f2, "recordId", "REC",
                "items", List.of(Map.of("storeKey", outputs.get(0), "fileName", "out.pdf"), Map.of("fileName", "nokey.pdf")));
        Map<String, Object> auto = ok(post(null, "/internal/personal/doc/auto-import-operation", req));
        assertThat(auto).containsEntry("successCount", 1).containsEntry("failedCount", 1);
        auto = ok(post(null, "/internal/personal/doc/auto-import-operation", req));
        assertThat(auto).containsEntry("successCount", 0).containsEntry("skippedCount", 1);
        assertThat((Map<String, Object>) ok(get(U2, "/personal/doc/list?folderId=" + f2))).containsEntry("total", 1);
    }

    @Test
    void personalTagsAddRemoveCloudSuggestAndObsolete() throws Exception {
        String t = suffix();
        String sys = "SYS_P9_" + t;
        // A system tag in category P9 with a unique code and name.
        jdbc.update("INSERT INTO files_tags (id, tag_code, tag_name, tag_color, tag_category, is_system) VALUES (?, ?, ?, '#f00', 'P9', true)",
                System.nanoTime(), sys, "随访" + t);
        String f = folder(U1, 0, "tags-" + t);
        String d1 = upload(U1, f, "a.ofd", new byte[] {1});
        String d2 = upload(U1, f, "b.ofd", new byte[] {2});
        String mine = "P_1001_" + t;
        // Two docs times two known tags gives 4 added. The unknown SYS_NONE code adds nothing and
        // is not counted as skipped.
        Map<String, Object> add = ok(post(U1, "/personal/doc-tag/add", Map.of("docIds", List.of(d1, d2),
                "tags", List.of(Map.of("code", mine, "name", "收藏"), Map.of("code", sys), Map.of("code", "SYS_NONE_" + t)))));
        assertThat(add).containsEntry("addedCount", 4).containsEntry("skippedCount", 0);
        List<Map<String, Object>> of = ok(get(U1, "/personal/doc-tag/of-doc/" + d1));
        // The personal tag keeps its given name. The system tag takes its name from files_tags.
        assertThat(of).extracting(m -> m.get("code") + "/" + m.get("source") + "/" + m.get("name"))
                .containsExactlyInAnyOrder(mine + "/PERSONAL/收藏", sys + "/SYSTEM/随访" + t);
        List<Map<String, Object>> cloud = ok(get(U1, "/personal/doc-tag/user-cloud?limit=200"));
        // The cloud counts docs per tag; limit 200 keeps the new tag in view.
        assertThat(cloud).filteredOn(m -> mine.equals(m.get("code"))).singleElement().satisfies(m -> assertThat(m).containsEntry("docCount", 2));
        // Suggestions need no user and filter by category and keyword.
        List<Map<String, Object>> suggest = ok(get(null, "/personal/doc-tag/system-suggest?category=P9&keyword=随访" + t));
        assertThat(suggest).extracting(m -> m.get("code")).containsExactly(sys);

        Map<String, Object> removed = ok(post(U1, "/personal/doc-tag/remove", Map.of("docIds", List.of(d1), "tagCodes", List.of(sys))));
        assertThat(removed).containsEntry("removedCount", 1);
        // A system tag cannot be obsoleted (403). Obsoleting the personal tag strips it from both
        // docs.
        assertThat(code(call(HttpMethod.DELETE, "/personal/doc-tag/obsolete/" + sys, U1, null))).isEqualTo(403);
        Map<String, Object> obs = ok(call(HttpMethod.DELETE, "/personal/doc-tag/obsolete/" + mine, U1, null));
        assertThat(obs).containsEntry("removedDocCount", 2);
        assertThat((List<?>) ok(get(U1, "/personal/doc-tag/of-doc/" + d1))).isEmpty();
        // U2 asking for U1's doc gets an empty list.
        assertThat((List<?>) ok(get(U2, "/personal/doc-tag/of-doc/" + d2))).isEmpty();
    }

    @Test
    void tasksConvertMergeDownloadCancelAndClean() throws Exception {
        String f = folder(U1, 0, "tasks-" + suffix());
        String a = upload(U1, f, "a.ofd", ofd(null, "甲"));
        String title = "病程" + suffix();
        String copy = copyIn(U1, f, archived(title, "NEIKE")).get(0);

        // Convert finishes within the request: the reply is already SUCCESS at 100.
        Map<String, Object> pdf = ok(post(U1, "/personal/task/convert", Map.of("docId", a, "targetFormat", "pdf")));
        assertThat(pdf).containsEntry("status", "SUCCESS").containsEntry("progress", 100);
        String pdfTask = str(pdf.get("taskId"));
        assertThat((Map<String, Object>) ok(get(U1, "/personal/task/" + pdfTask + "/progress"))).containsEntry("status", "SUCCESS");
        ResponseEntity<byte[]> out = bytes(U1, HttpMethod.GET, "/personal/task/" + pdfTask + "/download", null);
        assertThat(out.getHeaders().getContentDisposition().getFilename()).endsWith(".pdf");
        // The first five bytes of a PDF are "%PDF-".
        assertThat(new String(out.getBody(), 0, 5, StandardCharsets.US_ASCII)).isEqualTo("%PDF-");

        Map<String, Object> merged = ok(post(U1, "/personal/task/merge", Map.of("docIds", List.of(copy, a), "folderId", f, "mergedFileName", "m.ofd")));
        assertThat(merged).containsEntry("status", "SUCCESS").containsEntry("outputFileName", "m.ofd");
        // Pages follow docIds order: the copy's title, then "甲".
        assertThat(pages(merged.get("taskId"))).containsExactly(title, "甲");
        // 合并产物入库为个人文档（source_index_id 记任务 ID），可再参与合并
        String mergedDoc = str(jdbc.queryForObject("SELECT id FROM personal_doc WHERE source_index_id = ?", Long.class, Long.parseLong(str(merged.get("taskId")))));
        Map<String, Object> again = ok(post(U1, "/personal/task/merge", Map.of("docIds", List.of(mergedDoc, copy), "folderId", f)));
        // The 2-page merged doc plus the copy gives 3 pages.
        assertThat(pages(again.get("taskId"))).containsExactly(title, "甲", title);
        Map<String, Object> list = ok(get(U1, "/personal/task/list?taskType=merge&pageSize=100"));
        assertThat((List<Map<String, Object>>) list.get("records")).extracting(m -> m.get("taskId")).contains(merged.get("taskId"));

        long pending = System.nanoTime();
        // A PENDING task inserted directly with a nanoTime id, so cancel has something to act on.
        jdbc.update("INSERT INTO personal_doc_task (id, user_id, task_type, task_status, progress) VALUES (?, '1001', 'CONVERT', 'PENDING', 0)", pending);
        ok(call(HttpMethod.DELETE, "/personal/task/" + pending + "/cancel", U1, null));
        assertThat((Map<String, Object>) ok(get(U1, "/personal/task/" + pending + "/progress"))).containsEntry("status", "CANCELLED");

        // 清理时仍被个人文档使用的产物保留，入馆文档已删除的产物删去
        String sql = "SELECT output_store_key FROM personal_doc_task WHERE id = ?";
        Path output = Path.of(storageDir, jdbc.queryForObject(sql, String.class, Long.parseLong(pdfTask)));
        long againTask = Long.parseLong(str(again.get("taskId")));
        Path againOutput = Path.of(storageDir, jdbc.queryForObject(sql, String.class, againTask));
        // Deletes the personal doc made by the second merge, so its output has no user left.
        ok(call(HttpMethod.DELETE, "/personal/doc/" + jdbc.queryForObject("SELECT id FROM personal_doc WHERE source_index_id = ?", Long.class, againTask), U1, null));
        // Back-dates three tasks by 10 days so that beforeDays=7 covers them. Older tasks may add
        // to the count, hence at least 3.
        jdbc.update("UPDATE personal_doc_task SET create_time = now() - interval '10 days' WHERE id IN (?, ?, ?)", Long.parseLong(pdfTask), pending, againTask);
        Map<String, Object> clean = ok(call(HttpMethod.DELETE, "/personal/task/clean-finished?beforeDays=7", U1, null));
        assertThat((Integer) clean.get("cleanedCount")).isGreaterThanOrEqualTo(3);
        // The convert output stays on disk while the orphaned merge output is removed. Either way
        // the task row is gone, giving 41009.
        assertThat(output).exists();
        assertThat(Files.exists(againOutput)).isFalse();
        assertThat(code(get(U1, "/personal/task/" + pdfTask + "/progress"))).isEqualTo(41009);
    }

    /** 合并产物各页文字，页序即 docIds 的顺序 */
    private List<String> pages(Object taskId) throws Exception {
        byte[] ofd = bytes(U1, HttpMethod.GET, "/personal/task/" + taskId + "/download", null).getBody();
        // Reads the merged OFD and joins each page's text pieces. Pages are numbered from 1.
        try (OFDReader r = new OFDReader(new ByteArrayInputStream(ofd))) {
            ContentExtractor text = new ContentExtractor(r);
            return java.util.stream.IntStream.rangeClosed(1, r.getNumberOfPages())
                    .mapToObj(i -> String.join("", text.getPageContent(i))).toList();
        }
    }
}
