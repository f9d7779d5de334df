/*
 * Reports one audit record per batch download by file IDs to the processing service without
 * holding up the download. The user id, account, file count, summary and auth header are all
 * resolved on the calling thread, and only the finished request body is handed to a background
 * task. Failed or rejected reports are logged and never reach the caller.
 */
package com.weldanex.index.service;

import com.weldanex.api.client.ProcessFeignClient;
import com.weldanex.api.dto.RecordDocDownloadRequest;
import com.weldanex.common.context.UserContext;
import com.weldanex.common.context.UserContextHolder;
import com.weldanex.common.result.Result;

import java.util.List;
import java.util.concurrent.CompletableFuture;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;
import org.springframework.util.StringUtils;

/**
 * 将 med-index 侧下载摘要异步上报 med-process。
 */
@Component
public class ProcessDownloadAuditNotifier {

    private static final Logger log = LoggerFactory.getLogger(ProcessDownloadAuditNotifier.class);

    /**
     * Upper bound on the summary string sent to the processing service.
     */
    private static final int MAX_SUMMARY_LEN = 1900;
    private static final String DEFAULT_ABILITY = "DOC_DOWNLOAD_BY_IDS";

    private final ProcessFeignClient processFeignClient;

    /**
     * Optional internal token; the empty default makes resolveProcessAuthHeader return null
     * instead of a Bearer header.
     */
    @Value("${PROCESS_INTERNAL_AUTH_TOKEN:}")
    private String processInternalAuthToken;

    public ProcessDownloadAuditNotifier(ProcessFeignClient processFeignClient) {
        this.processFeignClient = processFeignClient;
    }

    /**
     * 批量下载（fileIds 端点）：一次选中清单下载上报一条记录，附带总文件数。
     */
    public void notifyBatchDownloadByFileIds(List<Long> fileIds, String rawIdsQueryParam) {
        // Nothing is reported for an empty selection or when no logged-in user id is available.
        if (fileIds == null || fileIds.isEmpty()) {
            return;
        }
        String userId = UserContextHolder.getUserId();
        if (!StringUtils.hasText(userId)) {
            log.debug("跳过下载统计上报：无登录用户上下文");
            return;
        }
        UserContext ctx = UserContextHolder.getContext();
        String account = (ctx != null && StringUtils.hasText(ctx.getAccount()))
                ? ctx.getAccount().trim() : null;

        RecordDocDownloadRequest body = new RecordDocDownloadRequest();
        body.setUserId(userId.trim());
        body.setUserAccount(account);
        // The count comes from the parsed list, while the summary keeps the raw query text as
        // given.
        body.setFileCount(fileIds.size());
        body.setFileSummary(buildFileSummary(rawIdsQueryParam));
        body.setAbilityCode(DEFAULT_ABILITY);

        String authHeader = resolveProcessAuthHeader();
        // Runs on the default async executor; a null result or non-success code is only logged.
        CompletableFuture.runAsync(() -> {
            try {
                Result<Void> r = processFeignClient.recordDocDownload(body, authHeader);
                if (r == null || r.getCode() != Result.SUCCESS_CODE) {
                    log.warn("[下载统计] med-process 上报未成功: code={}, msg={}",
                            r != null ? r.getCode() : null, r != null ? r.getMsg() : null);
                }
            } catch (Exception e) {
                log.warn("[下载统计] med-process 上报异常: {}", e.getMessage());
            }
        });
    }

    private String resolveProcessAuthHeader() {
        if (!StringUtils.hasText(processInternalAuthToken)) {
            return null;
        }
        return "Bearer " + processInternalAuthToken.trim();
    }

    private static String buildFileSummary(String rawIds) {
        // E.g. rawIds " 3,5 " gives "documents.zip · ids=3,5", null gives "documents.zip · ids=",
        // and longer results are cut to MAX_SUMMARY_LEN characters.
        String base = "documents.zip · ids=" + (rawIds != null ? rawIds.trim() : "");
        if (base.length() <= MAX_SUMMARY_LEN) {
            return base;
        }
        return base.substring(0, MAX_SUMMARY_LEN);
    }
}
