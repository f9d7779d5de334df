/*
 * Exposes the caller's personal folder hierarchy over HTTP under /personal/folder. This covers
 * creating, updating, deleting and moving folders, reading the full tree, a breadcrumb path or
 * direct children, and a delete pre-check. Every endpoint first resolves the caller's id through
 * currentUserId and hands it, with the path or body values, to PersonalFolderService. Update,
 * delete and move return an empty Result.success, and the other endpoints wrap the service's
 * result.
 */
package com.weldanex.index.controller.personal;

import com.weldanex.common.context.UserContext;
import com.weldanex.common.context.UserContextHolder;
import com.weldanex.common.result.BizException;
import com.weldanex.common.result.Result;
import com.weldanex.index.dto.personal.PersonalFolderCreateDTO;
import com.weldanex.index.dto.personal.PersonalFolderEnsureEmptyVO;
import com.weldanex.index.dto.personal.PersonalFolderMoveDTO;
import com.weldanex.index.dto.personal.PersonalFolderTreeVO;
import com.weldanex.index.dto.personal.PersonalFolderUpdateDTO;
import com.weldanex.index.service.personal.PersonalFolderService;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.tags.Tag;

import jakarta.validation.Valid;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * 个人库-目录管理控制器。
 */
@RestController
@RequestMapping("/personal/folder")
@Tag(name = "个人库-目录管理", description = "目录 CRUD、移动、目录树等接口")
public class PersonalFolderController {

    private static final Logger log = LoggerFactory.getLogger(PersonalFolderController.class);

    /**
     * The only collaborator, and it is shared by every endpoint.
     */
    private final PersonalFolderService folderService;

    public PersonalFolderController(PersonalFolderService folderService) {
        this.folderService = folderService;
    }

    /**
     * 6.2.1 新建目录。
     */
    @PostMapping
    @Operation(summary = "6.2.1 新建目录", description = "在指定父目录下新建子目录；父目录省略时挂到根目录下")
    public Result<PersonalFolderTreeVO> create(@Valid @RequestBody PersonalFolderCreateDTO dto) {
        // The @Valid body is checked before this method runs, so a body that fails validation
        // never reaches the service.
        String userId = currentUserId();
        return Result.success(folderService.create(userId, dto));
    }

    /**
     * 6.2.2 修改目录信息。
     */
    @PutMapping("/{id}")
    @Operation(summary = "6.2.2 修改目录", description = "修改目录名/排序/图标/备注；不支持改 parent")
    public Result<Void> update(
            @PathVariable("id") Long id,
            @Valid @RequestBody PersonalFolderUpdateDTO dto) {
        // The folder id comes from the path and the new values from the body.
        String userId = currentUserId();
        folderService.update(userId, id, dto);
        return Result.success();
    }

    /**
     * 6.2.3 删除目录（软删）。
     */
    @DeleteMapping("/{id}")
    @Operation(summary = "6.2.3 删除目录", description = "软删目录；根目录禁止删除；非空目录拒绝")
    public Result<Void> delete(@PathVariable("id") Long id) {
        // Nothing is returned on success; the service decides whether the folder may be removed.
        String userId = currentUserId();
        folderService.delete(userId, id);
        return Result.success();
    }

    /**
     * 6.2.4 目录移动。
     */
    @PostMapping("/move")
    @Operation(summary = "6.2.4 移动目录", description = "把目录挂到目标父目录下（防环+级联更新子树）")
    public Result<Void> move(@Valid @RequestBody PersonalFolderMoveDTO dto) {
        // Unlike update and delete, move takes every id from the request body rather than the
        // path.
        String userId = currentUserId();
        folderService.move(userId, dto);
        return Result.success();
    }

    /**
     * 6.2.5 获取目录树。
     */
    @GetMapping("/tree")
    @Operation(summary = "6.2.5 获取目录树", description = "返回当前用户完整目录树（含文档计数）")
    public Result<PersonalFolderTreeVO> getTree() {
        // The whole tree is built by the service from the user id alone.
        String userId = currentUserId();
        return Result.success(folderService.getTree(userId));
    }

    /**
     * 6.2.6 目录面包屑。
     */
    @GetMapping("/{id}/breadcrumb")
    @Operation(summary = "6.2.6 目录面包屑", description = "从根到当前目录的路径链")
    public Result<List<PersonalFolderTreeVO>> getBreadcrumb(@PathVariable("id") Long id) {
        // Returns the service's list of folders for the given id.
        String userId = currentUserId();
        return Result.success(folderService.getBreadcrumb(userId, id));
    }

    /**
     * 6.2.7 列出指定目录的直接子目录。
     * <p>id 可不传。
     */
    @GetMapping({"/{id}/children", "/children"})
    @Operation(summary = "6.2.7 直接子目录", description = "只取某目录的直接子目录（不含递归）")
    public Result<List<PersonalFolderTreeVO>> getChildren(
            @PathVariable(value = "id", required = false) Long id) {
        // Both mappings land here; when /children is called, id is null and is passed to the
        // service unchanged.
        String userId = currentUserId();
        return Result.success(folderService.getChildren(userId, id));
    }

    /**
     * 6.2.8 预检目录可删除性。
     */
    @PostMapping("/{id}/ensure-empty")
    @Operation(summary = "6.2.8 预检目录可删除", description = "返回子目录/文档数；canDelete=true 才允许删")
    public Result<PersonalFolderEnsureEmptyVO> ensureEmpty(@PathVariable("id") Long id) {
        // A POST that reports the result to the caller without deleting anything; the actual
        // removal is the separate DELETE endpoint.
        String userId = currentUserId();
        return Result.success(folderService.ensureEmpty(userId, id));
    }

    // ========== 私有辅助方法 ==========

    private String currentUserId() {
        // Same lookup as in the task controller: a missing context or user id fails with a 401
        // BizException before any service call.
        UserContext ctx = UserContextHolder.getContext();
        if (ctx != null && ctx.getUserId() != null) {
            return ctx.getUserId();
        }
        throw new BizException(401, "未登录或登录已过期");
    }
}
