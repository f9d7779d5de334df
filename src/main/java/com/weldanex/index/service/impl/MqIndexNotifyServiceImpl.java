/*
 * Turns document lifecycle calls into events handed to the message producer. The two
 * notifySyncIndex overloads and notifyDeleteIndex each build a DocArchivedEvent and send it to
 * exchange "doc.archived.exchange" with routing key "doc.archived". notifyDocGenerated sends a
 * DocGeneratedEvent to the "doc.generated" pair instead. Every event is stamped with the current
 * epoch-millisecond time when it is built. The injected producer is the only state, so the methods
 * can be called in any order.
 */
package com.weldanex.index.service.impl;

import com.weldanex.common.mq.MessageProducer;
import com.weldanex.common.mq.event.DocArchivedEvent;
import com.weldanex.common.mq.event.DocGeneratedEvent;
import com.weldanex.index.service.IndexNotifyService;

import java.util.Map;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

/**
 * 基于 MQ 的完整索引通知实现
 *
 * <p>通过 {@link MessageProducer} 向指定交换机发送事件：
 * <ul>
 *   <li>{@link DocArchivedEvent} -- doc.archived.exchange / doc.archived</li>
 *   <li>{@link DocGeneratedEvent} -- doc.generated.exchange / doc.generated</li>
 * </ul>
 */
@Slf4j
@RequiredArgsConstructor
public class MqIndexNotifyServiceImpl implements IndexNotifyService {

    /**
     * Only collaborator; each notify method makes exactly one send call on it.
     */
    private final MessageProducer messageProducer;

    @Override
    public void notifySyncIndex(String docId) {
        log.info("[MqNotify] 发送索引同步事件: docId={}", docId);
        DocArchivedEvent event = DocArchivedEvent.builder()
                .docId(docId)
                .action("SYNC_INDEX")
                .timestamp(System.currentTimeMillis())
                .build();
        messageProducer.send(
                "doc.archived.exchange",
                "doc.archived",
                event
        );
    }

    /**
     * Only this overload fills sourceData, so the index row travels with the event; the numeric id
     * goes into docId as text, and a null id becomes the string "null".
     */
    @Override
    public void notifySyncIndex(Long indexId, Map<String, Object> indexData) {
        log.info("[MqNotify] 发送索引同步事件: indexId={}", indexId);
        DocArchivedEvent event = DocArchivedEvent.builder()
                .docId(String.valueOf(indexId))
                .action("SYNC_INDEX")
                .sourceData(indexData)
                .timestamp(System.currentTimeMillis())
                .build();
        messageProducer.send(
                "doc.archived.exchange",
                "doc.archived",
                event
        );
    }

    /**
     * Goes to the same exchange and routing key as the sync events, so only the DELETE_INDEX
     * action value separates a delete from a sync.
     */
    @Override
    public void notifyDeleteIndex(String docId) {
        log.info("[MqNotify] 发送索引删除事件: docId={}", docId);
        DocArchivedEvent event = DocArchivedEvent.builder()
                .docId(docId)
                .action("DELETE_INDEX")
                .timestamp(System.currentTimeMillis())
                .build();
        messageProducer.send(
                "doc.archived.exchange",
                "doc.archived",
                event
        );
    }

    @Override
    public void notifyDocGenerated(String docId) {
        log.info("[MqNotify] 发送文档生成事件: docId={}", docId);
        // Carries no action or source data, only the id and timestamp.
        DocGeneratedEvent event = DocGeneratedEvent.builder()
                .docId(docId)
                .timestamp(System.currentTimeMillis())
                .build();
        messageProducer.send(
                "doc.generated.exchange",
                "doc.generated",
                event
        );
    }
}
