/*
 * Forwards index change notifications to the search service through SearchFeignClient, each on the
 * indexNotifyExecutor pool so the caller returns at once. Every method makes one remote call. It
 * logs success when the returned Result reports success, and otherwise logs the error code and
 * message. Any exception is caught and logged, so no failure reaches the caller.
 */
package com.weldanex.index.service.impl;

import com.weldanex.api.client.SearchFeignClient;
import com.weldanex.common.result.Result;
import com.weldanex.index.service.IndexNotifyService;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.scheduling.annotation.Async;

/**
 * 通过 Feign 客户端通知搜索服务的实现
 * <p>
 * 使用 {@code @Async} 注解异步执行，不阻塞主业务流程。
 * 通知失败只记录日志，不影响已完成的主业务。
 * </p>
 */
public class FeignIndexNotifyServiceImpl implements IndexNotifyService {
    
    private static final Logger log = LoggerFactory.getLogger(FeignIndexNotifyServiceImpl.class);

    /**
     * Remote client for the search service, supplied through the constructor; every notification
     * goes through it.
     */
    private final SearchFeignClient searchFeignClient;

    public FeignIndexNotifyServiceImpl(SearchFeignClient searchFeignClient) {
        this.searchFeignClient = searchFeignClient;
    }

    /**
     * Sends a sync request for one document with an empty data map, so the search side receives
     * only the id. Being void and asynchronous, the caller cannot see whether it succeeded; the
     * outcome shows only in the logs.
     */
    @Override
    @Async("indexNotifyExecutor")
    public void notifySyncIndex(String docId) {
        log.info("[FeignNotify] 异步通知索引同步: docId={}", docId);
        try {
            Result<Void> result = searchFeignClient.syncDocument(docId, Map.of());
            if (result != null && result.isSuccess()) {
                log.info("[FeignNotify] 索引同步通知成功: docId={}", docId);
            } else {
                // A null Result is reported with code -1 and the message "null response" instead
                // of being dereferenced.
                log.error("[FeignNotify] 索引同步通知失败: docId={}, code={}, msg={}",
                        docId, result != null ? result.getCode() : -1,
                        result != null ? result.getMsg() : "null response");
            }
        } catch (Exception e) {
            // Passing e as the final argument makes SLF4J log the full stack trace as well as the
            // message text.
            log.error("[FeignNotify] 索引同步通知异常: docId={}, error={}", docId, e.getMessage(), e);
        }
    }

    @Override
    @Async("indexNotifyExecutor")
    public void notifySyncIndex(Long indexId, Map<String, Object> indexData) {
        log.info("[FeignNotify] 异步通知索引同步: indexId={}", indexId);
        try {
            // The numeric id is sent as its decimal string, e.g. 42L becomes "42", and indexData
            // is forwarded as given.
            Result<Void> result = searchFeignClient.syncDocument(String.valueOf(indexId), indexData);
            if (result != null && result.isSuccess()) {
                log.info("[FeignNotify] 索引同步通知成功: indexId={}", indexId);
            } else {
                log.error("[FeignNotify] 索引同步通知失败: indexId={}, code={}, msg={}",
                        indexId, result != null ? result.getCode() : -1,
                        result != null ? result.getMsg() : "null response");
            }
        } catch (Exception e) {
            log.error("[FeignNotify] 索引同步通知异常: indexId={}, error={}", indexId, e.getMessage(), e);
        }
    }

    @Override
    @Async("indexNotifyExecutor")
    public void notifyDeleteIndex(String docId) {
        log.info("[FeignNotify] 异步通知索引删除: docId={}", docId);
        try {
            // Calls the delete endpoint, with the same success, failure and exception handling as
            // the sync methods.
            Result<Void> result = searchFeignClient.deleteDocument(docId);
            if (result != null && result.isSuccess()) {
                log.info("[FeignNotify] 索引删除通知成功: docId={}", docId);
            } else {
                log.error("[FeignNotify] 索引删除通知失败: docId={}, code={}, msg={}",
                        docId, result != null ? result.getCode() : -1,
                        result != null ? result.getMsg() : "null response");
            }
        } catch (Exception e) {
            log.error("[FeignNotify] 索引删除通知异常: docId={}, error={}", docId, e.getMessage(), e);
        }
    }

    @Override
    @Async("indexNotifyExecutor")
    public void notifyDocGenerated(String docId) {
        log.info("[FeignNotify] 异步通知文档生成: docId={}", docId);
        try {
            // Sends the same request as notifySyncIndex(String), an id with an empty map; only the
            // log wording differs.
            Result<Void> result = searchFeignClient.syncDocument(docId, Map.of());
            if (result != null && result.isSuccess()) {
                log.info("[FeignNotify] 文档生成通知成功: docId={}", docId);
            } else {
                log.error("[FeignNotify] 文档生成通知失败: docId={}, code={}, msg={}",
                        docId, result != null ? result.getCode() : -1,
                        result != null ? result.getMsg() : "null response");
            }
        } catch (Exception e) {
            log.error("[FeignNotify] 文档生成通知异常: docId={}, error={}", docId, e.getMessage(), e);
        }
    }
}
