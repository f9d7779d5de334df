package com.weldanex.common.audit;

/**
 * 操作日志落地接口（本地存储、远程写入等）。
 */
@FunctionalInterface
public interface OperationLogSink {

    /**
     * 保存一条操作日志。
     *
     * @param record 操作日志记录
     */
    void save(OperationLogRecord record);
}
