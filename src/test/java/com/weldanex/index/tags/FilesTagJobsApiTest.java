/*
 * Drives the tag dictionary, tag tree and file–tag relation endpoints end to end over HTTP, each
 * test building its own tags with a fresh suffix so codes and categories can't meet those of
 * earlier runs. Tags are created through the base class helpers, and results are checked by the
 * codes listed or by the answer envelope: 40002 for tag code conflicts and missing tags, 40001 for
 * relation conflicts and missing relations, and msg text for specific refusals.
 */
package com.weldanex.index.tags;

import static org.assertj.core.api.Assertions.assertThat;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.http.HttpMethod;

/**
 * 标签字典、标签树与移动、文件–标签关联三项作业，经 HTTP 走完整服务。
 */
@SuppressWarnings("unchecked")
class FilesTagJobsApiTest extends TagsApiTestBase {

    @Test
    void tagDictionary() {
        String s = suffix();
        String cat = "CAT" + s;
        // root, child and sys form a three-level chain in one category; sys is created as a system
        // tag.
        long root = createId("R" + s, cat, null);
        long child = createId("C" + s, cat, root);
        long sys = id(data(create("G" + s, cat, child, true)));
        // Creating another tag with root's code is refused with 40002.
        assertThat(code(create("R" + s, cat, null, null))).isEqualTo(40002);

        Map<String, Object> upd = call(HttpMethod.PUT, TAGS + "/" + child, null,
                Map.of("tagCode", "C" + s + "x", "tagName", "改名", "tagCategory", cat));
        assertThat(code(upd)).isEqualTo(200);
        // Changing child's code to root's is refused the same way.
        assertThat(code(call(HttpMethod.PUT, TAGS + "/" + child, null, Map.of("tagCode", "R" + s, "tagName", "x"))))
                .isEqualTo(40002);
        Map<String, Object> got = data(call(HttpMethod.GET, TAGS + "/" + child, null, null));
        // tagDepth 1 places child one level under the root.
        assertThat(got).containsEntry("tagCode", "C" + s + "x").containsEntry("tagName", "改名").containsEntry("tagDepth", 1);

        // All three codes contain the suffix, so the tagCode filter matches them all: total 3,
        // while pageSize 2 gives 2 records on page 1.
        Map<String, Object> page = data(call(HttpMethod.GET, TAGS + "/query?tagCode=" + s + "&page=1&pageSize=2", null, null));
        assertThat(((Number) page.get("total")).intValue()).isEqualTo(3);
        assertThat((List<?>) page.get("records")).hasSize(2);
        // Names are a prefix plus the code, so the suffix matches all three by name; only sys is a
        // system tag, so total is 1.
        Map<String, Object> sysPage = data(call(HttpMethod.GET,
                TAGS + "/query?tagName=" + s + "&tagCategory=" + cat + "&isSystem=true", null, null));
        assertThat(((Number) sysPage.get("total")).intValue()).isEqualTo(1);

        // The renamed code is listed, not child's old one.
        assertThat(codes(call(HttpMethod.GET, TAGS + "/list-by-category?tagCategory=" + cat, null, null)))
                .containsExactlyInAnyOrder("R" + s, "C" + s + "x", "G" + s);
        assertThat((List<String>) data(call(HttpMethod.GET, TAGS + "/tag-categories", null, null))).contains(cat);

        assertThat(call(HttpMethod.DELETE, TAGS + "/" + sys, null, null).get("msg")).isEqualTo("系统标签不允许删除");
        // root still has a child, so its delete is refused with a message about child tags.
        assertThat(call(HttpMethod.DELETE, TAGS + "/" + root, null, null).get("msg")).asString().contains("子标签");
        // A fresh childless tag is used, since root and child have children and sys is a system
        // tag.
        long leaf = createId("L" + s, cat, root);
        assertThat(code(call(HttpMethod.DELETE, TAGS + "/" + leaf, null, null))).isEqualTo(200);
        // A deleted tag reads back as null data.
        assertThat((Object) data(call(HttpMethod.GET, TAGS + "/" + leaf, null, null))).isNull();
        // Deleting the same tag again answers 40002.
        assertThat(code(call(HttpMethod.DELETE, TAGS + "/" + leaf, null, null))).isEqualTo(40002);
        // The row remains with deleted = 1, so deletion is soft.
        assertThat(jdbc.queryForObject("SELECT deleted FROM files_tags WHERE id = ?", Integer.class, leaf)).isEqualTo(1);
    }

    @Test
    void tagTreeAndMoves() {
        String s = suffix();
        String cat = "TREE" + s;
        // Builds R → C → G plus a second root B.
        long root = createId("R" + s, cat, null);
        long child = createId("C" + s, cat, root);
        createId("G" + s, cat, child);
        long other = createId("B" + s, cat, null);

        List<Map<String, Object>> tree = data(call(HttpMethod.GET, TAGS + "/tree?tagCategory=" + cat, null, null));
        Map<String, Object> r = tree.stream().filter(t -> ("R" + s).equals(t.get("tagCode"))).findFirst().orElseThrow();
        Map<String, Object> c = ((List<Map<String, Object>>) r.get("children")).get(0);
        List<Map<String, Object>> g = (List<Map<String, Object>>) c.get("children");
        // Only the two roots are top-level entries; C and G sit nested.
        assertThat(tree).hasSize(2);
        assertThat(g).extracting(t -> t.get("tagCode")).containsExactly("G" + s);

        // Parent id 0 lists root tags only.
        assertThat(codes(call(HttpMethod.GET, TAGS + "/children/0", null, null)))
                .contains("R" + s, "B" + s).doesNotContain("C" + s, "G" + s);
        assertThat(codes(call(HttpMethod.GET, TAGS + "/children/" + root, null, null))).containsExactly("C" + s);

        // tagFullPath lists ids from the top down, e.g. other = 5 and child = 7 give /5/7.
        Map<String, Object> moved = data(call(HttpMethod.PUT, TAGS + "/" + child + "/move?parentId=" + other, null, null));
        assertThat(moved.get("tagFullPath")).isEqualTo("/" + other + "/" + child);
        Map<String, Object> toRoot = data(call(HttpMethod.PUT, TAGS + "/" + child + "/move?parentId=0", null, null));
        // parentId 0 makes child a root: depth 0 and a path of its own id alone.
        assertThat(toRoot).containsEntry("tagDepth", 0).containsEntry("tagFullPath", "/" + child);
        assertThat(codes(call(HttpMethod.GET, TAGS + "/children/0", null, null))).contains("C" + s);
    }

    @Test
    void fileTagRelations() {
        String s = suffix();
        long t1 = createId("F1" + s, "DIAG" + s, null);
        long t2 = createId("F2" + s, "VISIT" + s, null);
        // File ids are random; the relation endpoints don't check that the file exists.
        long file = newFileId();
        long file2 = newFileId();

        Map<String, Object> added = call(HttpMethod.POST, REL + "/add", null, Map.of("fileId", file, "tagId", t1));
        assertThat((Map<String, Object>) data(added)).containsEntry("tagCode", "F1" + s).containsEntry("tagCategory", "DIAG" + s);
        assertThat(call(HttpMethod.POST, REL + "/add", null, Map.of("fileId", file, "tagId", t1)))
                .containsEntry("code", 40001).containsEntry("msg", "该文件已存在此标签");
        // Tag id 1 is expected not to exist; the message names the missing id.
        assertThat(call(HttpMethod.POST, REL + "/add", null, Map.of("fileId", file, "tagId", 1L)))
                .containsEntry("msg", "标签不存在: 1");

        Map<String, Object> batch = data(call(HttpMethod.POST, REL + "/batch-add", null,
                Map.of("fileIds", List.of(file, file2), "tagIds", List.of(t1, t2, 1L))));
        // 2 files × 2 existing tags = 4 pairs; file–t1 already exists, so 3 are added and 1
        // skipped, and tag 1 adds nothing.
        assertThat(batch).containsEntry("addedCount", 3).containsEntry("skippedCount", 1);

        assertThat(codes(call(HttpMethod.GET, REL + "/list/" + file, null, null))).containsExactlyInAnyOrder("F1" + s, "F2" + s);
        // The category filter returns only the tag of the VISIT category.
        assertThat(codes(call(HttpMethod.GET, REL + "/list-by-category?fileId=" + file + "&tagCategory=VISIT" + s, null, null)))
                .containsExactly("F2" + s);
        String check = REL + "/check?fileId=" + file + "&tagId=" + t2;
        // The same check URL is asked before and after removal.
        assertThat((Boolean) data(call(HttpMethod.GET, check, null, null))).isTrue();

        assertThat(code(call(HttpMethod.POST, REL + "/remove", null, Map.of("fileId", file, "tagId", t2)))).isEqualTo(200);
        // Removing a relation that is already gone answers 40001.
        assertThat(code(call(HttpMethod.POST, REL + "/remove", null, Map.of("fileId", file, "tagId", t2)))).isEqualTo(40001);
        assertThat((Boolean) data(call(HttpMethod.GET, check, null, null))).isFalse();
        // The index row uses the file id as its own id too, so the detail path finds it whichever
        // id the endpoint expects.
        jdbc.update("INSERT INTO files_index (id, file_id, status) VALUES (?, ?, 'PUBLISHED')", file, file);
        Map<String, Object> detail = data(call(HttpMethod.GET, "/doc/detail/" + file, null, null));
        // Only t1 remains on the file after t2's removal.
        assertThat((List<Map<String, Object>>) detail.get("tagList")).extracting(t -> t.get("tagCode")).containsExactly("F1" + s);

        // Removes both tags from file2.
        Map<String, Object> removed = data(call(HttpMethod.POST, REL + "/batch-remove", null,
                Map.of("fileIds", List.of(file2), "tagIds", List.of(t1, t2))));
        assertThat(removed).containsEntry("success", true);
        assertThat(codes(call(HttpMethod.GET, REL + "/list/" + file2, null, null))).isEmpty();

        // clear drops every relation of the file at once.
        assertThat(code(call(HttpMethod.DELETE, REL + "/clear/" + file, null, null))).isEqualTo(200);
        assertThat(codes(call(HttpMethod.GET, REL + "/list/" + file, null, null))).isEmpty();
    }
}
