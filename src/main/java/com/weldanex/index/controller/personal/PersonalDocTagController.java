/*
 * Serves the REST endpoints under /personal/doc-tag for tagging personal documents. Every handler
 * except systemSuggest resolves the caller's id from UserContextHolder, throwing a 401
 * BizException when none is present, and passes it to PersonalDocTagService. Service results are
 * wrapped in Result.success, and bare counts are repackaged into small maps with named keys.
 */
package com.weldanex.index.controller.personal;

import com.weldanex.common.context.UserContext;
import com.weldanex.common.context.UserContextHolder;
import com.weldanex.common.result.BizException;
import com.weldanex.common.result.Result;
import com.weldanex.index.dto.personal.PersonalDocTagBatchAddDTO;
import com.weldanex.index.dto.personal.PersonalDocTagBatchRemoveDTO;
import com.weldanex.index.dto.personal.PersonalDocTagCloudVO;
import com.weldanex.index.dto.personal.PersonalDocTagVO;
import com.weldanex.index.dto.personal.SystemTagSuggestVO;
import com.weldanex.index.service.personal.PersonalDocTagService;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.tags.Tag;

import jakarta.validation.Valid;

import java.util.List;
import java.util.Map;

import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * 个人库 - 标签管理接口
 */
@RestController
@RequestMapping("/personal/doc-tag")
@Tag(name = "个人库-标签管理", description = "标签批量打/移除/查询/标签云等接口")
public class PersonalDocTagController {

    private final PersonalDocTagService tagService;

    public PersonalDocTagController(PersonalDocTagService tagService) {
        this.tagService = tagService;
    }

    @PostMapping("/add")
    @Operation(summary = "6.4.1 批量加标签", description = "支持系统标签引用+自定义标签混合")
    public Result<Map<String, Integer>> addTags(@Valid @RequestBody PersonalDocTagBatchAddDTO dto) {
        String userId = currentUserId();
        // Index 0 of the returned array is read as the added count and index 1 as the skipped
        // count; Map.of throws if either is null.
        Integer[] result = tagService.addTags(userId, dto);
        return Result.success(Map.of("addedCount", result[0], "skippedCount", result[1]));
    }

    @PostMapping("/remove")
    @Operation(summary = "6.4.2 批量移除标签", description = "逻辑删 N×M 个关联")
    public Result<Map<String, Integer>> removeTags(@Valid @RequestBody PersonalDocTagBatchRemoveDTO dto) {
        String userId = currentUserId();
        // The single count from the service becomes removedCount.
        Integer removed = tagService.removeTags(userId, dto);
        return Result.success(Map.of("removedCount", removed));
    }

    @GetMapping("/of-doc/{docId}")
    @Operation(summary = "6.4.3 查询文档标签", description = "返回文档的所有标签列表")
    public Result<List<PersonalDocTagVO>> listByDoc(@PathVariable("docId") Long docId) {
        String userId = currentUserId();
        return Result.success(tagService.listByDoc(userId, docId));
    }

    @GetMapping("/user-cloud")
    @Operation(summary = "6.4.4 用户标签云", description = "用户侧栏展示；带文档数；按 docCount DESC")
    public Result<List<PersonalDocTagCloudVO>> userCloud(
            @RequestParam(value = "limit", defaultValue = "50") Integer limit) {
        String userId = currentUserId();
        return Result.success(tagService.userCloud(userId, limit));
    }

    @GetMapping("/system-suggest")
    @Operation(summary = "6.4.5 系统标签推荐", description = "从全局 files_tags 查询；只读不写")
    public Result<List<SystemTagSuggestVO>> systemSuggest(
            @RequestParam(value = "category", required = false) String category,
            @RequestParam(value = "keyword", required = false) String keyword,
            @RequestParam(value = "limit", defaultValue = "20") Integer limit) {
        // Makes no call to currentUserId, so the service receives no caller identity. category and
        // keyword arrive as null when omitted, and limit defaults to 20.
        return Result.success(tagService.systemSuggest(category, keyword, limit));
    }

    @DeleteMapping("/obsolete/{code}")
    @Operation(summary = "6.4.6 废弃自定义标签", description = "仅允许删除前缀 P_<userId>_ 的自定义标签")
    public Result<Map<String, Integer>> obsoleteTag(@PathVariable("code") String code) {
        String userId = currentUserId();
        // The prefix rule on code lives in the service; this method only forwards the caller id
        // and the raw path value.
        Integer removed = tagService.obsoleteTag(userId, code);
        // The service returns one count, so removedDocCount and removedRelationCount always carry
        // the same number.
        return Result.success(Map.of("removedDocCount", removed, "removedRelationCount", removed));
    }

    /**
     * Duplicates the helper in PersonalDocController: a missing context or a null user id both
     * give code 401 before the service is reached.
     */
    private String currentUserId() {
        UserContext ctx = UserContextHolder.getContext();
        if (ctx == null || ctx.getUserId() == null) {
            throw new BizException(401, "未登录或登录已过期");
        }
        return ctx.getUserId();
    }
}
