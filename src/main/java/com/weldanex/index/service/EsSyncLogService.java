package com.weldanex.index.service;

import com.baomidou.mybatisplus.extension.service.IService;
import com.weldanex.index.dto.EsSyncLogVO;
import com.weldanex.index.entity.EsSyncLog;

import java.util.List;

/**
 * 同步日志服务接口。
 * 提供 ES 同步日志的创建、状态更新、队列查询等功能。
 */
public interface EsSyncLogService extends IService<EsSyncLog> {

    /**
     * 创建同步日志记录。
     *
     * @param fileId          文书编号
     * @param sourceType      来源类型
     * @param operationType   操作类型
     * @param triggerAccessor 触发人
     * @param surroundingItem 系统标签
     * @return 同步日志 ID
     */
    Long createSyncRecord(String fileId, Long sourceType, String operationType,
                          String triggerAccessor, String surroundingItem);

    /**
     * 标记同步成功。
     *
     * @param syncLogId    同步日志 ID
     * @param esDocumentId ES 文档 ID
     * @param esIndexName  ES 索引名
     */
    void markSuccess(Long syncLogId, String esDocumentId, String esIndexName, Integer esShardCount, Integer recordCount);

    /**
     * 标记同步失败。
     *
     * @param syncLogId     同步日志 ID
     * @param failureReason 失败原因
     */
    void markFailed(Long syncLogId, String failureReason);

    /**
     * 标记同步跳过。
     *
     * @param syncLogId 同步日志 ID
     */
    void markSkipped(Long syncLogId);

    /**
     * 获取待处理的同步队列。
     *
     * @param batchSize 批量获取数量
     * @return 同步日志列表
     */
    List<EsSyncLog> getPendingQueue(int batchSize);

    /**
     * 将实体转换为 VO。
     *
     * @param entity 实体
     * @return VO
     */
    EsSyncLogVO convertToVO(EsSyncLog entity);
}
