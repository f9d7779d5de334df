/*
 * Is the message body for an archived document, with an action and the source data as a map. It
 * travels as JSON, and its package is the one trusted by CommonAutoConfiguration's type mapper.
 * timestamp is a primitive long and stays 0 if not set.
 */
package com.weldanex.common.mq.event;

import java.io.Serial;
import java.io.Serializable;
import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 文档归档事件（交换机 doc.archived.exchange，路由键 doc.archived）。
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class DocArchivedEvent implements Serializable {

    @Serial
    private static final long serialVersionUID = 1L;

    /** 文档 ID */
    private String docId;

    /** 动作：SYNC_INDEX / DELETE_INDEX */
    private String action;

    /** 源数据 */
    private Map<String, Object> sourceData;

    /** 事件时间戳（毫秒） */
    private long timestamp;
}
