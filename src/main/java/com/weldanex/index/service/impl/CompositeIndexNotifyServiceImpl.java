/*
 * Routes each index notification (sync by document id, sync by index id with its data, delete,
 * document generated) to an MQ sender, a Feign sender, or both, choosing the route on every call
 * from the index.notify.mode setting compared case-insensitively. Each public method wraps the two
 * matching sender calls in Runnables and hands them to one of three private helpers, which decide
 * order, fallback and exception handling. The fallback-enabled flag is read only by the two
 * fallback helpers; BOTH mode and the unknown-mode branch ignore it.
 */
package com.weldanex.index.service.impl;

import com.weldanex.api.client.SearchFeignClient;
import com.weldanex.common.mq.MessageProducer;
import com.weldanex.index.service.IndexNotifyService;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

/**
 * 组合索引通知服务实现
 *
 * 根据 index.notify.mode 配置选择 Feign 和 MQ 两种通知方式：
 * - FEIGN     : 优先 Feign，失败回退 MQ（默认）
 * - MQ        : 优先 MQ，失败回退 Feign
 * - BOTH      : 同时使用 MQ + Feign 双重通知
 * 其他取值直接使用 MQ 通知；关闭 fallback-enabled 时不做回退。
 */
@Service
public class CompositeIndexNotifyServiceImpl implements IndexNotifyService {

    private static final Logger log = LoggerFactory.getLogger(CompositeIndexNotifyServiceImpl.class);

    /**
     * Both senders are created here with new from the injected producer and client rather than
     * being injected themselves, so this instance owns its own pair.
     */
    private final MqIndexNotifyServiceImpl mqNotifyService;
    private final FeignIndexNotifyServiceImpl feignNotifyService;

    /**
     * Read on every call and upper-cased there, so "mq", "Mq" and "MQ" select the same branch;
     * when the property is absent it is FEIGN.
     */
    @Value("${index.notify.mode:FEIGN}")
    private String notifyMode;

    /**
     * When false, the two fallback helpers run only the primary call and let its exception reach
     * the caller; notifyBoth never reads this flag.
     */
    @Value("${index.notify.fallback-enabled:true}")
    private boolean fallbackEnabled;

    public CompositeIndexNotifyServiceImpl(MessageProducer messageProducer,
                                           SearchFeignClient searchFeignClient) {
        this.mqNotifyService = new MqIndexNotifyServiceImpl(messageProducer);
        this.feignNotifyService = new FeignIndexNotifyServiceImpl(searchFeignClient);
    }

    @Override
    public void notifySyncIndex(String docId) {
        // After upper-casing, any value other than MQ, FEIGN or BOTH lands in default, which sends
        // once through MQ with no fallback and no try/catch, so a failure there propagates to the
        // caller.
        switch (notifyMode.toUpperCase()) {
            case "MQ":
                notifyWithMqFallbackToFeign(docId, "SYNC_INDEX",
                        () -> mqNotifyService.notifySyncIndex(docId),
                        () -> feignNotifyService.notifySyncIndex(docId));
                break;
            case "FEIGN":
                notifyWithFeignFallbackToMq(docId, "SYNC_INDEX",
                        () -> feignNotifyService.notifySyncIndex(docId),
                        () -> mqNotifyService.notifySyncIndex(docId));
                break;
            case "BOTH":
                notifyBoth(docId, "SYNC_INDEX",
                        () -> mqNotifyService.notifySyncIndex(docId),
                        () -> feignNotifyService.notifySyncIndex(docId));
                break;
            default:
                log.warn("[CompositeNotify] 未知通知模式: mode={}, 回退到MQ模式", notifyMode);
                mqNotifyService.notifySyncIndex(docId);
        }
    }

    @Override
    public void notifySyncIndex(Long indexId, Map<String, Object> indexData) {
        switch (notifyMode.toUpperCase()) {
            case "MQ":
                // The id is turned into a string only for the helpers' log messages: 42L becomes
                // "42" and a null id becomes "null". The lambdas still pass the original Long and
                // map to the senders.
                notifyWithMqFallbackToFeign(indexId + "", "SYNC_INDEX",
                        () -> mqNotifyService.notifySyncIndex(indexId, indexData),
                        () -> feignNotifyService.notifySyncIndex(indexId, indexData));
                break;
            case "FEIGN":
                notifyWithFeignFallbackToMq(indexId + "", "SYNC_INDEX",
                        () -> feignNotifyService.notifySyncIndex(indexId, indexData),
                        () -> mqNotifyService.notifySyncIndex(indexId, indexData));
                break;
            case "BOTH":
                notifyBoth(indexId + "", "SYNC_INDEX",
                        () -> mqNotifyService.notifySyncIndex(indexId, indexData),
                        () -> feignNotifyService.notifySyncIndex(indexId, indexData));
                break;
            default:
                log.warn("[CompositeNotify] 未知通知模式: mode={}, 回退到MQ模式", notifyMode);
                mqNotifyService.notifySyncIndex(indexId, indexData);
        }
    }

    @Override
    public void notifyDeleteIndex(String docId) {
        switch (notifyMode.toUpperCase()) {
            case "MQ":
                notifyWithMqFallbackToFeign(docId, "DELETE_INDEX",
                        () -> mqNotifyService.notifyDeleteIndex(docId),
                        () -> feignNotifyService.notifyDeleteIndex(docId));
                break;
            case "FEIGN":
                notifyWithFeignFallbackToMq(docId, "DELETE_INDEX",
                        () -> feignNotifyService.notifyDeleteIndex(docId),
                        () -> mqNotifyService.notifyDeleteIndex(docId));
                break;
            case "BOTH":
                notifyBoth(docId, "DELETE_INDEX",
                        () -> mqNotifyService.notifyDeleteIndex(docId),
                        () -> feignNotifyService.notifyDeleteIndex(docId));
                break;
            // Unlike the two sync methods, this default branch logs no warning about the unknown
            // mode before sending through MQ.
            default:
                mqNotifyService.notifyDeleteIndex(docId);
        }
    }

    @Override
    public void notifyDocGenerated(String docId) {
        switch (notifyMode.toUpperCase()) {
            case "MQ":
                notifyWithMqFallbackToFeign(docId, "DOC_GENERATED",
                        () -> mqNotifyService.notifyDocGenerated(docId),
                        () -> feignNotifyService.notifyDocGenerated(docId));
                break;
            case "FEIGN":
                notifyWithFeignFallbackToMq(docId, "DOC_GENERATED",
                        () -> feignNotifyService.notifyDocGenerated(docId),
                        () -> mqNotifyService.notifyDocGenerated(docId));
                break;
            case "BOTH":
                notifyBoth(docId, "DOC_GENERATED",
                        () -> mqNotifyService.notifyDocGenerated(docId),
                        () -> feignNotifyService.notifyDocGenerated(docId));
                break;
            default:
                // Same as notifyDeleteIndex: an unknown mode goes straight to MQ without a
                // warning.
                mqNotifyService.notifyDocGenerated(docId);
        }
    }

    /**
     * MQ优先+Feign回退
     */
    private void notifyWithMqFallbackToFeign(String docId, String action, Runnable primary, Runnable fallback) {
        // With fallback off, the primary runs outside any try, so an MQ failure surfaces to the
        // caller instead of being logged.
        if (!fallbackEnabled) {
            primary.run();
            return;
        }

        // With fallback on, an Exception from the primary is logged at warn and the fallback is
        // tried, and a fallback failure is logged at error and swallowed. The caller therefore
        // returns normally even when neither path delivered. The log text names MQ as primary;
        // which Runnable is which is decided only by the caller's argument order.
        try {
            primary.run();
        } catch (Exception e) {
            log.warn("[CompositeNotify] MQ通知失败,回退到Feign: docId={}, action={}, error={}",
                    docId, action, e.getMessage());
            try {
                fallback.run();
            } catch (Exception fe) {
                log.error("[CompositeNotify] Feign回退也失败: docId={}, action={}, error={}",
                        docId, action, fe.getMessage());
            }
        }
    }

    /**
     * Feign优先+MQ回退
     */
    private void notifyWithFeignFallbackToMq(String docId, String action, Runnable primary, Runnable fallback) {
        // Same structure as the MQ-first helper with the log text reversed. FEIGN mode reaches
        // here, so with default settings (FEIGN, fallback on) a Feign failure is retried through
        // MQ.
        if (!fallbackEnabled) {
            primary.run();
            return;
        }

        try {
            primary.run();
        } catch (Exception e) {
            log.warn("[CompositeNotify] Feign通知失败,回退到MQ: docId={}, action={}, error={}",
                    docId, action, e.getMessage());
            try {
                fallback.run();
            } catch (Exception me) {
                log.error("[CompositeNotify] MQ回退也失败: docId={}, action={}, error={}",
                        docId, action, me.getMessage());
            }
        }
    }

    /**
     * 双重通知（BOTH模式）
     * 依次通过MQ和Feign双路通知，任一失败不影响另一路
     */
    private void notifyBoth(String docId, String action, Runnable mqNotify, Runnable feignNotify) {
        // MQ通知
        try {
            // Each failure is only logged at warn level, so this method returns normally even when
            // both sends fail. On success the same notification goes out over both paths.
            mqNotify.run();
        } catch (Exception e) {
            log.warn("[CompositeNotify] BOTH模式-MQ通知失败: docId={}, action={}, error={}",
                    docId, action, e.getMessage());
        }

        // Feign通知
        try {
            feignNotify.run();
        } catch (Exception e) {
            log.warn("[CompositeNotify] BOTH模式-Feign通知失败: docId={}, action={}, error={}",
                    docId, action, e.getMessage());
        }
    }
}
