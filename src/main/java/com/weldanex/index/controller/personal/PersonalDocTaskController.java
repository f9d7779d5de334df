/*
 * Exposes the caller's personal document tasks over HTTP under /personal/task: submitting
 * conversion and merge jobs, polling progress, listing, cancelling, cleaning old tasks and
 * downloading the output file. Every endpoint first resolves the caller's id through currentUserId
 * and passes it, with the path, query or body values, to PersonalDocTaskService. Most endpoints
 * return the service result wrapped in Result.success. The download endpoint instead asks the
 * service for the output's storage key and file name, then streams the bytes from StorageService
 * into the servlet response.
 */
package com.weldanex.index.controller.personal;

import com.weldanex.common.context.UserContext;
import com.weldanex.common.context.UserContextHolder;
import com.weldanex.common.dto.PageResult;
import com.weldanex.common.result.BizException;
import com.weldanex.common.result.Result;
import com.weldanex.index.dto.personal.PersonalDocConvertDTO;
import com.weldanex.index.dto.personal.PersonalDocMergeDTO;
import com.weldanex.index.dto.personal.PersonalDocTaskCleanResultVO;
import com.weldanex.index.dto.personal.PersonalDocTaskVO;
import com.weldanex.index.service.personal.PersonalDocTaskService;
import com.weldanex.storage.core.StorageService;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.tags.Tag;

import jakarta.servlet.http.HttpServletResponse;
import jakarta.validation.Valid;

import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.ContentDisposition;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * 个人库-异步任务控制器。
 */
@RestController
@RequestMapping("/personal/task")
@Tag(name = "个人库-任务管理", description = "OFD-H 转换/多份合并/进度查询/产物下载等接口")
public class PersonalDocTaskController {

    /**
     * Written to only when streaming a download fails.
     */
    private static final Logger log = LoggerFactory.getLogger(PersonalDocTaskController.class);

    /** 下载缓冲区大小（8KB） */
    private static final int DOWNLOAD_BUFFER_SIZE = 8192;

    /**
     * Used by every endpoint, while storageService is used only by download.
     */
    private final PersonalDocTaskService taskService;
    private final StorageService storageService;

    /**
     * Spring supplies both collaborators through this single constructor.
     */
    public PersonalDocTaskController(PersonalDocTaskService taskService,
                                    StorageService storageService) {
        this.taskService = taskService;
        this.storageService = storageService;
    }

    /**
     * 6.5.1 提交 OFD-H 转换任务。
     */
    @PostMapping("/convert")
    @Operation(summary = "6.5.1 提交 OFD-H 转换任务",
            description = "支持 DOCX/HTML/PDF/MARKDOWN 四种目标格式")
    public Result<PersonalDocTaskVO> submitConvert(@Valid @RequestBody PersonalDocConvertDTO dto) {
        // The user id is resolved before the service is called, so a request without a logged-in
        // user fails with 401 and submits nothing.
        String userId = currentUserId();
        return Result.success(taskService.submitConvert(userId, dto));
    }

    /**
     * 6.5.2 提交多份合并任务。
     */
    @PostMapping("/merge")
    @Operation(summary = "6.5.2 提交多份合并任务",
            description = "2~50 份 OFD-H 合并为一个 .ofd 文件")
    public Result<PersonalDocTaskVO> submitMerge(@Valid @RequestBody PersonalDocMergeDTO dto) {
        String userId = currentUserId();
        return Result.success(taskService.submitMerge(userId, dto));
    }

    /**
     * 6.5.3 任务进度查询。
     */
    @GetMapping("/{taskId}/progress")
    @Operation(summary = "6.5.3 任务进度查询", description = "返回任务状态/进度/产物信息；归属校验")
    public Result<PersonalDocTaskVO> getProgress(@PathVariable("taskId") Long taskId) {
        String userId = currentUserId();
        return Result.success(taskService.getProgress(userId, taskId));
    }

    /**
     * 6.5.4 下载任务产物。
     * <p>
     * 直接下载对象存储中的文件（文件名为任务产物名）。
     */
    @GetMapping("/{taskId}/download")
    @Operation(summary = "6.5.4 下载任务产物", description = "二进制流；仅 SUCCESS 且未过期可下载")
    public void download(@PathVariable("taskId") Long taskId, HttpServletResponse response) {
        String userId = currentUserId();

        // 1. 获取任务产物的存储路径
        String storeKey = taskService.getOutputStoreKeyForDownload(userId, taskId);
        // A null or empty key is rejected with 404 before any storage stream is opened.
        if (storeKey == null || storeKey.isEmpty()) {
            throw new BizException(404, "任务产物存储路径为空");
        }

        // 2. 下载文件名取任务记录的产物文件名（转换产物可为 PDF/DOCX 等），缺失时为 personal_task_<id>.ofd
        String outputFileName = taskService.getProgress(userId, taskId).getOutputFileName();
        // A blank or missing name falls back to a generated one; for example, taskId 42 gives
        // personal_task_42.ofd.
        String fileName = outputFileName != null && !outputFileName.isBlank() ? outputFileName : "personal_task_" + taskId + ".ofd";

        // 3. 从对象存储下载并写入响应流
        try (InputStream input = storageService.download(storeKey, null);
             OutputStream out = response.getOutputStream()) {
            // The headers are set before the first byte is written, because once the body starts
            // the response is committed and later headers are dropped.
            response.setContentType("application/octet-stream");
            // The name is sent RFC 5987 encoded (filename*=UTF-8''...), so a non-ASCII output
            // name such as 合并.ofd arrives unchanged.
            response.setHeader("Content-Disposition",
                    ContentDisposition.attachment().filename(fileName, StandardCharsets.UTF_8).build().toString());
            // Only len bytes are written per pass, so the last short read is not padded; for
            // example, a 20000-byte file is copied as 8192, 8192 and 3616 bytes.
            byte[] buffer = new byte[DOWNLOAD_BUFFER_SIZE];
            int len;
            while ((len = input.read(buffer)) != -1) {
                out.write(buffer, 0, len);
            }
            out.flush();
        } catch (BizException e) {
            throw e;
        } catch (Exception e) {
            // Any other failure is logged with the task id and storage key, then reported as a 500
            // that carries the exception's message.
            log.error("下载任务产物失败: taskId={}, storeKey={}", taskId, storeKey, e);
            throw new BizException(500, "下载失败: " + e.getMessage());
        }
    }

    /**
     * 6.5.5 任务列表。
     */
    @GetMapping("/list")
    @Operation(summary = "6.5.5 任务列表", description = "分页返回当前用户的任务；支持 status/taskType 过滤")
    public Result<PageResult<PersonalDocTaskVO>> listTasks(
            @RequestParam(value = "pageNum", defaultValue = "1") Integer pageNum,
            @RequestParam(value = "pageSize", defaultValue = "20") Integer pageSize,
            @RequestParam(value = "status", required = false) String status,
            @RequestParam(value = "taskType", required = false) String taskType) {
        // pageNum and pageSize default to 1 and 20; status and taskType are passed as null when
        // omitted.
        String userId = currentUserId();
        return Result.success(taskService.listTasks(userId, pageNum, pageSize, status, taskType));
    }

    /**
     * 6.5.6 取消任务。
     */
    @DeleteMapping("/{taskId}/cancel")
    @Operation(summary = "6.5.6 取消任务", description = "仅 PENDING/RUNNING 可取消")
    public Result<Void> cancel(@PathVariable("taskId") Long taskId) {
        String userId = currentUserId();
        // Nothing is returned on success; which states may be cancelled is left to the service.
        taskService.cancel(userId, taskId);
        return Result.success();
    }

    /**
     * 6.5.7 清理历史任务。
     */
    @DeleteMapping("/clean-finished")
    @Operation(summary = "6.5.7 清理历史任务",
            description = "清理 SUCCESS/FAILED/CANCELLED N 天前的任务")
    public Result<PersonalDocTaskCleanResultVO> cleanFinished(
            @RequestParam(value = "beforeDays", defaultValue = "7") Integer beforeDays) {
        // beforeDays defaults to 7 and is passed to the service unchanged.
        String userId = currentUserId();
        return Result.success(taskService.cleanFinished(userId, beforeDays));
    }

    // ========== 私有辅助方法 ==========

    private String currentUserId() {
        // This reads the per-request user context; if the context or its user id is null, it
        // throws a 401 BizException instead of returning null.
        UserContext ctx = UserContextHolder.getContext();
        if (ctx != null && ctx.getUserId() != null) {
            return ctx.getUserId();
        }
        throw new BizException(401, "未登录或登录已过期");
    }
}
