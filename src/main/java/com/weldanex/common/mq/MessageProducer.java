package com.weldanex.common.mq;

/**
 * 消息生产者。
 */
public interface MessageProducer {

    /**
     * 发送消息，立即投递。
     *
     * @param exchange   交换机名称
     * @param routingKey 路由键
     * @param message    消息体
     */
    void send(String exchange, String routingKey, Object message);
}
