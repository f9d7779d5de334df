/*
 * Is the message body announcing a generated document by ID. The primitive timestamp stays 0
 * unless it is set.
 */
package com.weldanex.common.mq.event;

import java.io.Serial;
import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 文档生成事件（交换机 doc.generated.exchange，路由键 doc.generated）。
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class DocGeneratedEvent implements Serializable {

    @Serial
    private static final long serialVersionUID = 1L;

    /** 文档 ID */
    private String docId;

    /** 事件时间戳（毫秒） */
    private long timestamp;
}
