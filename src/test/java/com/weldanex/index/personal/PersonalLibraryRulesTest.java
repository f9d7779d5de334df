/*
 * Checks the personal library's rules end to end over HTTP as two doctors, U1 (1001) and U2
 * (1002). The rules are per-user ownership, a six-level folder tree with id paths, one copy per
 * store key in each folder, user-prefixed tag codes and the allowed task status changes. Each test
 * builds its own folders and documents through the PersonalTestSupport helpers, with a random
 * suffix in names so runs on a shared database don't collide. Where the API cannot reach a state,
 * the test writes rows or deletes stored files directly through jdbc and storageDir.
 */
package com.weldanex.index.personal;

import static org.assertj.core.api.Assertions.assertThat;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.http.HttpMethod;

/**
 * 个人文库作业所依的规则：按用户归属、目录层级与路径、按 storeKey 去重、标签编码前缀、任务状态变化。
 */
@SuppressWarnings("unchecked")
class PersonalLibraryRulesTest extends PersonalTestSupport {

    /**
     * U1 owns the folder and document, and every call by U2 must leave them untouched.
     */
    @Test
    void everyFolderDocAndTaskBelongsToItsUser() throws Exception {
        String f = folder(U1, 0, "own-" + suffix());
        String d = upload(U1, f, "own.ofd", ofd(null, "own"));

        // A stranger's move and convert are refused with 41005; the target folder id 0 is the same
        // parent id that folder(U1, 0, ...) uses for top-level folders.
        assertThat(code(post(U2, "/personal/doc/move", Map.of("docIds", List.of(d), "targetFolderId", 0)))).isEqualTo(41005);
        assertThat(code(post(U2, "/personal/task/convert", Map.of("docId", d, "targetFormat", "PDF")))).isEqualTo(41005);
        // A stranger's delete is not refused: it answers 200 with deletedCount 0, so the next line
        // checks that the owner can still read the document.
        assertThat((Map<String, Object>) ok(call(HttpMethod.DELETE, "/personal/doc/" + d, U2, null))).containsEntry("deletedCount", 0);
        assertThat((Map<String, Object>) ok(get(U1, "/personal/doc/" + d))).isNotNull();
    }

    /**
     * Level 1 is the user's root from the tree call, and its id never appears in folderPath; each
     * folder below adds its own id.
     */
    @Test
    void foldersStaySixLevelsDeepWithIdPathsThatFollowMoves() {
        Map<String, Object> root = ok(get(U1, "/personal/folder/tree"));
        String rootId = str(root.get("id"));
        List<String> chain = new ArrayList<>();
        String parent = "0";
        String path = "/";
        // Builds five nested folders at levels 2 to 6; for example, the first gets parent "0",
        // level 2 and path "/<id>/", and the second gets path "/<id1>/<id2>/". chain holds their
        // ids from level 2 down to level 6.
        for (int level = 2; level <= 6; level++) {
            Map<String, Object> vo = ok(post(U1, "/personal/folder", Map.of("parentId", parent, "folderName", "L" + level + "-" + suffix())));
            parent = str(vo.get("id"));
            path = path + parent + "/";
            assertThat(vo).containsEntry("folderLevel", level).containsEntry("folderPath", path);
            chain.add(parent);
        }
        // A child of the level-6 folder would be level 7 and is refused with 41003.
        assertThat(code(post(U1, "/personal/folder", Map.of("parentId", parent, "folderName", "L7")))).isEqualTo(41003);
        String name = "L3-dup-" + suffix();
        folder(U1, chain.get(0), name);
        // A name that already exists under the same parent is refused with 41002.
        assertThat(code(post(U1, "/personal/folder", Map.of("parentId", chain.get(0), "folderName", name)))).isEqualTo(41002);

        // 把第 3 层移到根下：自身与子孙的路径、层级一起改
        String target = folder(U1, 0, "T-" + suffix());
        // chain[1] (level 3) moves under target, a new level-2 folder, so chain[4] keeps level 6
        // and its path is rebuilt as /target/chain[1]/.../chain[4]/, as the breadcrumb and path
        // assertions below check.
        ok(post(U1, "/personal/folder/move", Map.of("id", chain.get(1), "targetParentId", target)));
        List<Map<String, Object>> crumbs = ok(get(U1, "/personal/folder/" + chain.get(4) + "/breadcrumb"));
        assertThat(crumbs).extracting(m -> str(m.get("id"))).containsExactly(rootId, target, chain.get(1), chain.get(2), chain.get(3), chain.get(4));
        assertThat(crumbs.get(5)).containsEntry("folderLevel", 6)
                .containsEntry("folderPath", "/" + target + "/" + String.join("/", chain.subList(1, 5)) + "/");
        // Moving target under its own descendant is refused with 41004. The next move, under a
        // fresh level-2 folder, would put target at level 3 and push chain[4] to level 7, so it
        // gets 41003.
        assertThat(code(post(U1, "/personal/folder/move", Map.of("id", target, "targetParentId", chain.get(2))))).isEqualTo(41004);
        // 移动后子树会超过 6 层则拒绝
        assertThat(code(post(U1, "/personal/folder/move", Map.of("id", target, "targetParentId", folder(U1, 0, "O-" + suffix()))))).isEqualTo(41003);
        // Deleting the root is refused with 41003, the same code as the depth limit, and the
        // root's breadcrumb holds only itself.
        assertThat(code(call(HttpMethod.DELETE, "/personal/folder/" + rootId, U1, null))).isEqualTo(41003);
        assertThat((List<Map<String, Object>>) ok(get(U1, "/personal/folder/" + rootId + "/breadcrumb")))
                .extracting(m -> str(m.get("id"))).containsExactly(rootId);
    }

    @Test
    void sameStoreKeyIsKeptOncePerFolder() throws Exception {
        // The NEIKE department matches U1's department, so the permission stub lets U1 copy this
        // archived file in.
        long file = archived("去重" + suffix(), "NEIKE");
        String f = folder(U1, 0, "dd-" + suffix());
        String g = folder(U1, 0, "dd2-" + suffix());
        String first = copyIn(U1, f, file).get(0);
        // A second copy-in of the same file into the same folder is not an error: it is counted as
        // skipped.
        Map<String, Object> again = ok(post(U1, "/personal/doc/copy-in", Map.of("folderId", f, "sourceFileInfoIds", List.of(file))));
        assertThat(again).containsEntry("successCount", 0).containsEntry("skippedCount", 1);
        String inG = copyIn(U1, g, file).get(0);
        // Moving the copy from folder g into f is skipped too, because f already holds a document
        // with the same store key.
        Map<String, Object> moved = ok(post(U1, "/personal/doc/move", Map.of("docIds", List.of(inG), "targetFolderId", f)));
        assertThat(moved).containsEntry("updatedCount", 0).containsEntry("skippedCount", 1);
        // 删除后可再次入馆，也可移入
        ok(call(HttpMethod.DELETE, "/personal/doc/" + first, U1, null));
        // Once the first copy is deleted, the same move succeeds. After that copy is deleted as
        // well, a plain copy-in into f works again.
        moved = ok(post(U1, "/personal/doc/move", Map.of("docIds", List.of(inG), "targetFolderId", f)));
        assertThat(moved).containsEntry("updatedCount", 1);
        ok(call(HttpMethod.DELETE, "/personal/doc/" + inG, U1, null));
        assertThat(copyIn(U1, f, file)).hasSize(1);
        // Importing from operations takes store keys directly; a fresh key with a random suffix
        // counts as one success.
        Map<String, Object> imp = ok(post(U1, "/personal/doc/import-from-operations?folderId=" + f,
                List.of(Map.of("storeKey", "p9test/op-" + suffix(), "fileName", "a.pdf"))));
        assertThat(imp).containsEntry("successCount", 1);
    }

    /**
     * A tag code must start with P_<own user id>_; the suffix t keeps codes unique across runs.
     */
    @Test
    void tagCodesArePersonalOnlyWithTheUsersPrefix() throws Exception {
        String t = suffix();
        String d = upload(U1, folder(U1, 0, "tp-" + t), "t.ofd", new byte[] {3});
        // A code carrying another user's id (1002) is dropped silently: it counts as neither added
        // nor skipped.
        Map<String, Object> foreign = ok(post(U1, "/personal/doc-tag/add",
                Map.of("docIds", List.of(d), "tags", List.of(Map.of("code", "P_1002_" + t, "name", "他人")))));
        assertThat(foreign).containsEntry("addedCount", 0).containsEntry("skippedCount", 0);
        // A tag with no name is refused with 41002.
        assertThat(code(post(U1, "/personal/doc-tag/add", Map.of("docIds", List.of(d), "tags", List.of(Map.of("code", "P_1001_" + t)))))).isEqualTo(41002);
        Map<String, Object> body = Map.of("docIds", List.of(d), "tags", List.of(Map.of("code", "P_1001_" + t, "name", "我的")));
        assertThat((Map<String, Object>) ok(post(U1, "/personal/doc-tag/add", body))).containsEntry("addedCount", 1);
        // Adding the same tag again is skipped. After the remove below, adding it once more counts
        // as added, so a remove fully clears the link.
        assertThat((Map<String, Object>) ok(post(U1, "/personal/doc-tag/add", body))).containsEntry("skippedCount", 1);
        ok(post(U1, "/personal/doc-tag/remove", Map.of("docIds", List.of(d), "tagCodes", List.of("P_1001_" + t))));
        assertThat((Map<String, Object>) ok(post(U1, "/personal/doc-tag/add", body))).containsEntry("addedCount", 1);
        // U2 cannot retire U1's tag code; this answers a plain 403, not a 41xxx code.
        assertThat(code(call(HttpMethod.DELETE, "/personal/doc-tag/obsolete/P_1001_" + t, U2, null))).isEqualTo(403);
        // Only one tag link remains on the document after add, remove and re-add, and its source
        // is PERSONAL.
        assertThat((List<Map<String, Object>>) ok(get(U1, "/personal/doc-tag/of-doc/" + d))).extracting(m -> m.get("source")).containsExactly("PERSONAL");
    }

    @Test
    void tasksMoveOnlyAlongAllowedStates() throws Exception {
        String f = folder(U1, 0, "ts-" + suffix());
        String pdf = upload(U1, f, "p.pdf", "%PDF-1.4".getBytes());
        // Converting a PDF to OFD is refused with 41008, and merging fewer than two documents is a
        // plain 400.
        assertThat(code(post(U1, "/personal/task/convert", Map.of("docId", pdf, "targetFormat", "OFD")))).isEqualTo(41008);
        assertThat(code(post(U1, "/personal/task/merge", Map.of("docIds", List.of(pdf))))).isEqualTo(400);

        // 源对象不在存储中：med-process 失败，任务记为 FAILED，不可下载
        String gone = upload(U1, f, "gone.ofd", ofd(null, "gone"));
        // Deletes the stored object behind the document, so the conversion fails inside the
        // request and leaves a task row behind.
        Files.delete(Path.of(storageDir, jdbc.queryForObject("SELECT store_key FROM personal_doc WHERE id = ?", String.class, Long.parseLong(gone))));
        assertThat(code(post(U1, "/personal/task/convert", Map.of("docId", gone, "targetFormat", "PDF")))).isEqualTo(500);
        // The failed task is found by its source_doc_ids value, which is a bracketed id list such
        // as "[123]".
        Long failed = jdbc.queryForObject("SELECT id FROM personal_doc_task WHERE source_doc_ids = ? AND task_status = 'FAILED'", Long.class, "[" + gone + "]");
        assertThat(code(get(U1, "/personal/task/" + failed + "/download"))).isEqualTo(41010);
        assertThat(code(call(HttpMethod.DELETE, "/personal/task/" + failed + "/cancel", U1, null))).isEqualTo(400);

        // Ids from nanoTime plus 0, 1 and 2 are very unlikely to clash with stored task ids;
        // user_id '1001' makes all three rows U1's.
        long pending = System.nanoTime();
        long running = pending + 1;
        long expired = pending + 2;
        jdbc.update("INSERT INTO personal_doc_task (id, user_id, task_type, task_status, progress, create_time, output_store_key, expire_time)"
                + " VALUES (?, '1001', 'CONVERT', 'PENDING', 0, now() - interval '30 days', NULL, NULL),"
                + " (?, '1001', 'CONVERT', 'RUNNING', 0, now(), NULL, NULL),"
                + " (?, '1001', 'CONVERT', 'SUCCESS', 100, now(), 'p9test/none.pdf', now() - interval '1 hour')", pending, running, expired);
        // A SUCCESS task whose expire_time has passed cannot be downloaded (41010), and a finished
        // task cannot be cancelled (400).
        assertThat(code(get(U1, "/personal/task/" + expired + "/download"))).isEqualTo(41010);
        assertThat(code(call(HttpMethod.DELETE, "/personal/task/" + expired + "/cancel", U1, null))).isEqualTo(400);
        // A RUNNING task can be cancelled once; its status becomes CANCELLED, and a second cancel
        // is a 400.
        ok(call(HttpMethod.DELETE, "/personal/task/" + running + "/cancel", U1, null));
        assertThat((Map<String, Object>) ok(get(U1, "/personal/task/" + running + "/progress"))).containsEntry("status", "CANCELLED");
        assertThat(code(call(HttpMethod.DELETE, "/personal/task/" + running + "/cancel", U1, null))).isEqualTo(400);

        // 清理只收已结束且足够旧的任务：旧的 PENDING 留下，旧的 FAILED 清掉
        jdbc.update("UPDATE personal_doc_task SET create_time = now() - interval '30 days' WHERE id = ?", failed);
        // With beforeDays=7, the 30-day-old FAILED task is removed (41009 afterwards). The
        // 30-day-old PENDING task stays because it has not finished, and the task cancelled just
        // now stays because it is recent.
        ok(call(HttpMethod.DELETE, "/personal/task/clean-finished?beforeDays=7", U1, null));
        assertThat(code(get(U1, "/personal/task/" + pending + "/progress"))).isEqualTo(200);
        assertThat(code(get(U1, "/personal/task/" + failed + "/progress"))).isEqualTo(41009);
        assertThat(code(get(U1, "/personal/task/" + running + "/progress"))).isEqualTo(200);
    }
}
