package com.weldanex.index.mq;

import com.weldanex.common.mq.MessageProducer;

import java.util.Map;

import org.springframework.amqp.rabbit.core.RabbitTemplate;
import org.springframework.stereotype.Component;

/**
 * <p>
 * RabbitMQ 消息生产者实现类。
 * 基于 Spring AMQP RabbitTemplate 实现消息发送功能：
 * <ul>
 *   <li>普通消息发送（立即投递）</li>
 *   <li>延时消息发送（基于 x-delayed-message 插件）</li>
 *   <li>带自定义头部的消息发送</li>
 * </ul>
 * </p>
 */
@Component
public class RabbitMessageProducer implements MessageProducer {

    private final RabbitTemplate rabbitTemplate;

    public RabbitMessageProducer(RabbitTemplate rabbitTemplate) {
        this.rabbitTemplate = rabbitTemplate;
    }

    // ==================== 普通消息发送 ====================

    /**
     * 发送普通消息。消息将被立即投递到 MQ。
     *
     * @param exchange   交换机名称
     * @param routingKey 路由键
     * @param message    消息体
     */
    @Override
    public void send(String exchange, String routingKey, Object message) {
        rabbitTemplate.convertAndSend(exchange, routingKey, message);
    }

    // ==================== 延时消息投递 ====================

    /**
     * 发送延时消息。消息将在指定的延时毫秒数后被投递。
     * 底层通过 x-delayed-message 插件实现。
     *
     * @param exchange    交换机名称
     * @param routingKey  路由键
     * @param message     消息体
     * @param delayMillis 延时时间（毫秒）
     */
    public void sendWithDelay(String exchange, String routingKey, Object message, long delayMillis) {
        // The post-processor runs after conversion and before publishing; the delay only takes
        // effect when the exchange is of type x-delayed-message.
        rabbitTemplate.convertAndSend(exchange, routingKey, message, msg -> {
            msg.getMessageProperties().setDelayLong(delayMillis);
            return msg;
        });
    }

    // ==================== 带头部的消息投递 ====================

    /**
     * 发送带自定义头部的消息。
     * 可用于传递追踪 ID、消息来源等元数据。
     *
     * @param exchange   交换机名称
     * @param routingKey 路由键
     * @param message    消息体
     * @param headers    自定义消息头部
     */
    public void send(String exchange, String routingKey, Object message, Map<String, Object> headers) {
        rabbitTemplate.convertAndSend(exchange, routingKey, message, msg -> {
            // Null or empty headers send the message unchanged; putAll overwrites any same-named
            // header already set on the message.
            if (headers != null && !headers.isEmpty()) {
                msg.getMessageProperties().getHeaders().putAll(headers);
            }
            return msg;
        });
    }
}
