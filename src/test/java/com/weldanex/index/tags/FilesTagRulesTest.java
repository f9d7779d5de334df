/*
 * Checks the rules behind the tag jobs. Calling the service's moveTag directly and reading
 * files_tags rows through JDBC, it verifies that parent, depth and full path follow the parent on
 * create and are rewritten for a whole subtree on move, and that moves under the tag itself, its
 * descendants or a missing parent throw BizException and leave the row unchanged. Over HTTP it
 * checks how batch add and batch remove count files, tags and pairs.
 */
package com.weldanex.index.tags;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpMethod;

import com.weldanex.common.result.BizException;
import com.weldanex.index.service.FilesTagsService;

/**
 * 标签作业所依赖的规则：建与移时的路径和深度、子孙检查、批量打标的计数。
 */
@SuppressWarnings("unchecked")
class FilesTagRulesTest extends TagsApiTestBase {

    /**
     * Calling the service bean skips HTTP, so refusals surface as exceptions instead of answer
     * codes.
     */
    @Autowired
    private FilesTagsService service;

    /** 存库的 父级/深度/路径 */
    private List<Object> row(long id) {
        // queryForMap needs exactly one row; a missing id throws.
        Map<String, Object> m = jdbc.queryForMap(
                "SELECT tag_parent_id, tag_depth, tag_full_path FROM files_tags WHERE id = ?", id);
        // Arrays.asList accepts a null parent, which List.of would reject.
        return Arrays.asList(m.get("tag_parent_id"), m.get("tag_depth"), m.get("tag_full_path"));
    }

    @Test
    void pathAndDepthFollowTheParentOnCreateAndMove() {
        String s = suffix();
        long a = createId("A" + s, null, null);
        long b = createId("B" + s, null, a);
        long c = createId("C" + s, null, b);
        long x = createId("X" + s, null, null);
        long y = createId("Y" + s, null, x);
        // A root has a null parent, depth 0 and a path of its own id.
        assertThat(row(a)).containsExactly(null, 0, "/" + a);
        // E.g. ids a = 1, b = 2, c = 3 give /1/2/3 at depth 2.
        assertThat(row(c)).containsExactly(b, 2, "/" + a + "/" + b + "/" + c);

        // 子树移到更深处：b 与其子孙的路径、深度全部重写
        service.moveTag(b, y);
        // y is at depth 1, so b becomes 2 and c, moved along with it, becomes 3.
        assertThat(row(b)).containsExactly(y, 2, "/" + x + "/" + y + "/" + b);
        assertThat(row(c)).containsExactly(b, 3, "/" + x + "/" + y + "/" + b + "/" + c);
    }

    @Test
    void moveRefusesItselfItsDescendantsAndMissingParents() {
        String s = suffix();
        long a = createId("A" + s, null, null);
        long b = createId("B" + s, null, a);
        long c = createId("C" + s, null, b);
        long sibling = createId("S" + s, null, a);
        List<Object> before = row(a);

        // Moving a under itself, its child b or its grandchild c would form a cycle, so each
        // throws.
        for (long target : new long[] {a, b, c}) {
            assertThatThrownBy(() -> service.moveTag(a, target)).isInstanceOf(BizException.class);
        }
        // Tag id 1 is expected not to exist.
        assertThatThrownBy(() -> service.moveTag(a, 1L)).isInstanceOf(BizException.class)
                .hasMessageContaining("父级标签不存在");
        // The failed moves left a's parent, depth and path as they were.
        assertThat(row(a)).isEqualTo(before);

        // 兄弟的子树不是子孙，可以移入
        service.moveTag(c, sibling);
        // sibling is at depth 1 under a, so c lands at depth 2.
        assertThat(row(c)).containsExactly(sibling, 2, "/" + a + "/" + sibling + "/" + c);
    }

    @Test
    void batchAddCountsPairsAndBatchRemoveCountsRequests() {
        String s = suffix();
        long t1 = createId("P" + s, null, null);
        long t2 = createId("Q" + s, null, null);
        long t3 = createId("U" + s, null, null);
        long f1 = newFileId();
        long f2 = newFileId();
        call(HttpMethod.POST, REL + "/add", null, Map.of("fileId", f1, "tagId", t1));

        // fileId 与 fileIds 合并去重；2 个文件 × 3 个存在的标签 = 6 对，已有 1 对跳过
        Map<String, Object> added = data(call(HttpMethod.POST, REL + "/batch-add", null, Map.of(
                "fileId", f1, "fileIds", List.of(f2, f1), "tagIds", List.of(t1, t2, t3, 7L, 8L))));
        // notFoundTagIds compares against ints because small JSON numbers come back as Integer.
        assertThat(added).containsEntry("totalFiles", 2).containsEntry("totalTags", 3)
                .containsEntry("addedCount", 5).containsEntry("skippedCount", 1)
                .containsEntry("notFoundTagIds", List.of(7, 8));
        // The table confirms 6 live relations for the two files: 5 added plus the 1 present
        // before.
        assertThat(jdbc.queryForObject("SELECT count(*) FROM files_tag_relation WHERE file_id IN (?, ?) AND deleted = 0",
                Integer.class, f1, f2)).isEqualTo(6);

        // 全部已存在：不新增；全部不存在、缺文件、缺标签：40001
        assertThat((Map<String, Object>) data(call(HttpMethod.POST, REL + "/batch-add", null,
                Map.of("fileIds", List.of(f1), "tagIds", List.of(t1, t2)))))
                .containsEntry("addedCount", 0).containsEntry("skippedCount", 2);
        // A request whose tags are all missing answers 40001.
        assertThat(code(call(HttpMethod.POST, REL + "/batch-add", null, Map.of("fileId", f1, "tagIds", List.of(7L)))))
                .isEqualTo(40001);
        // With neither fileId nor fileIds the request is refused.
        assertThat(call(HttpMethod.POST, REL + "/batch-add", null, Map.of("tagIds", List.of(t1))).get("msg"))
                .isEqualTo("文件ID不能为空");
        // batch-remove without tag ids is refused.
        assertThat(call(HttpMethod.POST, REL + "/batch-remove", null, Map.of("fileId", f1)).get("msg"))
                .isEqualTo("标签ID列表不能为空");

        // 批量移除按请求计数；移除过的对可重新添加
        Map<String, Object> removed = data(call(HttpMethod.POST, REL + "/batch-remove", null,
                Map.of("fileIds", List.of(f1, f2), "tagIds", List.of(t1, 9L))));
        // totalTags counts the requested tags, including nonexistent 9, so it is 2.
        assertThat(removed).containsEntry("success", true).containsEntry("totalFiles", 2).containsEntry("totalTags", 2);
        // Repeating the removal finds nothing to remove, so success is false.
        assertThat((Map<String, Object>) data(call(HttpMethod.POST, REL + "/batch-remove", null,
                Map.of("fileIds", List.of(f1, f2), "tagIds", List.of(t1)))))
                .containsEntry("success", false);
        Map<String, Object> readded = data(call(HttpMethod.POST, REL + "/batch-add", null,
                Map.of("fileIds", List.of(f1, f2), "tagIds", List.of(t1))));
        // Removed pairs can be added again, both counting as added.
        assertThat(readded).containsEntry("addedCount", 2).containsEntry("skippedCount", 0);
    }
}
