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
     * @param targetType 目标类型
     * @param targetId   目标 ID
     * @param eventId    事件 ID
     * @param esIndex    ES 索引名
     * @param syncAction 同步动作
     * @return 同步日志 ID
     */
    Long createSyncRecord(String targetType, Long targetId, String eventId,
                          String esIndex, String syncAction);

    /**
     * 标记同步成功。
     *
     * @param syncLogId    同步日志 ID
     * @param esDocId      ES 文档 ID
     * @param snapshotHash 快照哈希
     */
    void markSuccess(Long syncLogId, String esDocId, String snapshotHash, Integer durationMs, Integer esResponseMs);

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
