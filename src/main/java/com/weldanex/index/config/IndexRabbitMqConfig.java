/*
 * Declares the RabbitMQ topology this indexing service consumes from: two durable direct
 * exchanges, each bound to one durable queue by a single routing key. A message published to
 * doc.archived.exchange with key doc.archived lands in index.doc.archived.queue, and
 * doc.generated.exchange with key doc.generated feeds index.doc.generated.queue. Because the
 * exchanges are direct, a message carrying any other routing key is not delivered to either queue.
 * The binding methods call the queue and exchange bean methods directly; under a default proxied
 * @Configuration, those calls return the container's singleton beans rather than new instances.
 */
package com.weldanex.index.config;

import org.springframework.amqp.core.Binding;
import org.springframework.amqp.core.BindingBuilder;
import org.springframework.amqp.core.DirectExchange;
import org.springframework.amqp.core.ExchangeBuilder;
import org.springframework.amqp.core.Queue;
import org.springframework.amqp.core.QueueBuilder;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * 索引服务的 RabbitMQ 消费者配置
 *
 * 声明两类队列：
 * - index.doc.archived.queue   — 消费文档归档消息
 * - index.doc.generated.queue  — 消费文档生成消息
 */
@Configuration
public class IndexRabbitMqConfig {

    // ── 归档成功 ─────────────────────────────────────────────────────────────

    public static final String DOC_ARCHIVED_EXCHANGE = "doc.archived.exchange";
    public static final String DOC_ARCHIVED_QUEUE    = "index.doc.archived.queue";
    public static final String DOC_ARCHIVED_ROUTING_KEY = "doc.archived";

    @Bean
    public DirectExchange docArchivedExchange() {
        // Durable, so the exchange declaration survives a broker restart.
        return ExchangeBuilder.directExchange(DOC_ARCHIVED_EXCHANGE).durable(true).build();
    }

    @Bean
    public Queue docArchivedQueue() {
        // A durable queue survives a broker restart; whether queued messages survive also depends
        // on how publishers mark them.
        return QueueBuilder.durable(DOC_ARCHIVED_QUEUE).build();
    }

    @Bean
    public Binding docArchivedBinding() {
        // Binding must use the exact routing key publishers send, since a direct exchange matches
        // keys by equality.
        return BindingBuilder.bind(docArchivedQueue())
                .to(docArchivedExchange())
                .with(DOC_ARCHIVED_ROUTING_KEY);
    }

    // ── 文档生成 ───────────────────────────────────────────────────────────

    public static final String DOC_GENERATED_EXCHANGE = "doc.generated.exchange";
    public static final String DOC_GENERATED_QUEUE    = "index.doc.generated.queue";
    public static final String DOC_GENERATED_ROUTING_KEY = "doc.generated";

    @Bean
    public DirectExchange docGeneratedExchange() {
        return ExchangeBuilder.directExchange(DOC_GENERATED_EXCHANGE).durable(true).build();
    }

    @Bean
    public Queue docGeneratedQueue() {
        return QueueBuilder.durable(DOC_GENERATED_QUEUE).build();
    }

    @Bean
    public Binding docGeneratedBinding() {
        return BindingBuilder.bind(docGeneratedQueue())
                .to(docGeneratedExchange())
                .with(DOC_GENERATED_ROUTING_KEY);
    }
}
