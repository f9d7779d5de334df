/*
 * Exposes one JSON POST endpoint that hands an auto-import request to the personal document
 * service and wraps the service's per-file tally in a Result. The controller adds only logging and
 * error translation. On success it returns the service result as-is. Any exception is caught,
 * logged with the user and record ids, and turned into an error result with code 500 that carries
 * the exception message.
 */
package com.weldanex.index.controller;

import com.weldanex.api.dto.PersonalDocAutoImportRequest;
import com.weldanex.api.dto.PersonalDocAutoImportResult;
import com.weldanex.common.result.Result;
import com.weldanex.index.service.personal.PersonalDocService;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.tags.Tag;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.MediaType;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RestController;

/**
 * 个人库内部 Feign：med-process 能力执行完成且 ofd_user_operation_record 写入成功后，
 * 异步调用本接口，将产物文件同步到个人文档库。
 */
@RestController
@Tag(name = "Internal Personal Doc", description = "个人库内部 Feign：操作结果自动入馆")
public class InternalPersonalDocController {

    private static final Logger log = LoggerFactory.getLogger(InternalPersonalDocController.class);

    private final PersonalDocService docService;

    public InternalPersonalDocController(PersonalDocService docService) {
        // The only dependency; the controller keeps no state of its own.
        this.docService = docService;
    }

    @PostMapping(value = "/internal/personal/doc/auto-import-operation", consumes = MediaType.APPLICATION_JSON_VALUE)
    @Operation(summary = "操作结果自动入馆（Feign 专用）",
            description = "med-process 在能力执行成功并写入 ofd_user_operation_record 后，异步调用本接口，"
                    + "自动把产物文件同步到用户个人文档库（默认根目录）")
    public Result<PersonalDocAutoImportResult> autoImportOperationResult(
            @RequestBody PersonalDocAutoImportRequest request) {
        try {
            PersonalDocAutoImportResult r = docService.autoImportFromProcess(request);
            // The request may be null at this point, so its ids are read through null checks,
            // while the counts are read from the service result.
            log.debug("[AutoImport] userId={}, recordId={}, total={}, success={}, skipped={}, failed={}",
                    request != null ? request.getUserId() : null,
                    request != null ? request.getRecordId() : null,
                    r.getTotalRequested(), r.getSuccessCount(), r.getSkippedCount(), r.getFailedCount());
            return Result.success(r);
        } catch (Exception e) {
            log.error("[AutoImport] 自动入馆失败 userId={}, recordId={}: {}",
                    request != null ? request.getUserId() : null,
                    request != null ? request.getRecordId() : null,
                    e.getMessage(), e);
            // Because every exception is caught, the caller gets a Result with code 500 and the
            // message instead of a propagated exception.
            return Result.error(500, "自动入馆处理失败: " + e.getMessage());
        }
    }
}
