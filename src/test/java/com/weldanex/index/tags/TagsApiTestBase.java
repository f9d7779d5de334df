/*
 * Shared tag-test helpers: create posts a tag with optional category, parent and system flag and
 * returns the raw answer, createId also extracts the new id, and codes turns a list answer into
 * its tag codes.
 */
package com.weldanex.index.tags;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ThreadLocalRandom;
import java.util.stream.Collectors;

import org.springframework.http.HttpMethod;

import com.weldanex.index.support.ApiTestSupport;

/**
 * 标签接口测试的共用部分：建标签、读 id。
 */
abstract class TagsApiTestBase extends ApiTestSupport {

    static final String TAGS = "/document/files-tag";
    static final String REL = "/file-tag-relation";

    /** 每次运行唯一的文件 ID（接口不校验文件存在） */
    static long newFileId() {
        // Drawn from [2^50, 2^60); ids from separate runs are unlikely, not certain, to differ.
        return ThreadLocalRandom.current().nextLong(1L << 50, 1L << 60);
    }

    Map<String, Object> create(String code, String category, Long parentId, Boolean isSystem) {
        Map<String, Object> body = new HashMap<>();
        body.put("tagCode", code);
        body.put("tagName", "名" + code);
        body.put("tagCategory", category);
        // A HashMap holds null values, which Map.of would reject, so root tags and unset flags are
        // sent as explicit nulls.
        body.put("tagParentId", parentId);
        body.put("isSystem", isSystem);
        return call(HttpMethod.POST, TAGS, null, body);
    }

    long createId(String code, String category, Long parentId) {
        return id(data(create(code, category, parentId, null)));
    }

    static long id(Map<String, Object> vo) {
        // String.valueOf then parseLong accepts the id whether JSON gave it as a number or a
        // string.
        return Long.parseLong(String.valueOf(vo.get("id")));
    }

    static List<String> codes(Map<String, Object> result) {
        List<Map<String, Object>> list = data(result);
        return list.stream().map(t -> (String) t.get("tagCode")).collect(Collectors.toList());
    }
}
