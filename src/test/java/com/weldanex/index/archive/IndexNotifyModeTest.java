/*
 * Unit-tests the channel routing of CompositeIndexNotifyServiceImpl with Mockito mocks for the
 * message producer and the search client, with no Spring context. Each composite call builds new
 * mocks and overwrites the two fields. Verifications after it therefore see only calls made
 * through that instance, and any extra stubbing must come after it.
 */
package com.weldanex.index.archive;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.doThrow;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.verifyNoInteractions;
import static org.mockito.Mockito.when;

import com.weldanex.api.client.SearchFeignClient;
import com.weldanex.common.mq.MessageProducer;
import com.weldanex.common.mq.event.DocArchivedEvent;
import com.weldanex.common.result.Result;
import com.weldanex.index.service.impl.CompositeIndexNotifyServiceImpl;

import java.net.ConnectException;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.mockito.ArgumentCaptor;
import org.springframework.amqp.AmqpConnectException;
import org.springframework.test.util.ReflectionTestUtils;

/**
 * index.notify.mode 选择通知通道（FEIGN 走检索服务，MQ 发 DocArchivedEvent，BOTH 两路，其他取值只走 MQ），
 * 以及 MQ 失败时回退 Feign、关闭回退时把失败交给调用方。
 */
class IndexNotifyModeTest {

    private static final Map<String, Object> DOC = Map.of("docTitle", "t");

    private MessageProducer producer;
    private SearchFeignClient search;

    /**
     * The two settings are set by reflection because no configuration is loaded here. The Feign
     * stub returns success so the Feign path sees a normal reply.
     */
    private CompositeIndexNotifyServiceImpl composite(String mode, boolean fallback) {
        producer = mock(MessageProducer.class);
        search = mock(SearchFeignClient.class);
        when(search.syncDocument(any(), any())).thenReturn(Result.success());
        CompositeIndexNotifyServiceImpl c = new CompositeIndexNotifyServiceImpl(producer, search);
        ReflectionTestUtils.setField(c, "notifyMode", mode);
        ReflectionTestUtils.setField(c, "fallbackEnabled", fallback);
        return c;
    }

    @Test
    void modeChoosesTheChannel() {
        composite("FEIGN", true).notifySyncIndex(7L, DOC);
        // The numeric id reaches Feign as its decimal string, "7".
        verify(search).syncDocument("7", DOC);
        verifyNoInteractions(producer);

        // The lowercase value "mq" still sends through the producer.
        composite("mq", true).notifySyncIndex(8L, DOC);
        ArgumentCaptor<Object> event = ArgumentCaptor.forClass(Object.class);
        verify(producer).send(eq("doc.archived.exchange"), eq("doc.archived"), event.capture());
        assertThat(event.getValue()).isInstanceOfSatisfying(DocArchivedEvent.class, e -> {
            assertThat(e.getDocId()).isEqualTo("8");
            assertThat(e.getAction()).isEqualTo("SYNC_INDEX");
            assertThat(e.getSourceData()).isEqualTo(DOC);
        });
        verifyNoInteractions(search);

        composite("BOTH", true).notifySyncIndex(9L, DOC);
        // verify without times means exactly once, so BOTH sends one event and makes one Feign
        // call.
        verify(producer).send(any(), any(), any());
        verify(search).syncDocument("9", DOC);

        composite("KAFKA", true).notifySyncIndex(10L, DOC);
        verify(producer).send(any(), any(), any());
        verifyNoInteractions(search);
    }

    @Test
    void mqFailureFallsBackToFeignUnlessFallbackIsOff() {
        CompositeIndexNotifyServiceImpl withFallback = composite("MQ", true);
        // This is stubbed after composite(...) because that call replaces the producer mock.
        doThrow(new AmqpConnectException(new ConnectException("refused"))).when(producer).send(any(), any(), any());
        withFallback.notifySyncIndex(11L, DOC);
        verify(search).syncDocument("11", DOC);

        CompositeIndexNotifyServiceImpl noFallback = composite("MQ", false);
        doThrow(new AmqpConnectException(new ConnectException("refused"))).when(producer).send(any(), any(), any());
        // With fallback off, the AmqpConnectException reaches the caller unchanged and Feign is
        // never tried.
        assertThatThrownBy(() -> noFallback.notifySyncIndex(12L, DOC)).isInstanceOf(AmqpConnectException.class);
        verifyNoInteractions(search);
    }
}
