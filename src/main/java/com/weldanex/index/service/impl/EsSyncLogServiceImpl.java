/*
 * Records and updates the lifecycle of Elasticsearch sync tasks in a log table. createSyncRecord
 * inserts a PENDING row with zero retries and returns its id. markSuccess, markFailed and
 * markSkipped later take that id to close or retry the task. getPendingQueue hands callers a
 * bounded batch chosen by the mapper, and convertToVO copies a row field by field into its view
 * object.
 */
package com.weldanex.index.service.impl;

import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;
import com.weldanex.index.dto.EsSyncLogVO;
import com.weldanex.index.entity.EsSyncLog;
import com.weldanex.index.enums.SyncStatusEnums;
import com.weldanex.index.mapper.EsSyncLogMapper;
import com.weldanex.index.service.EsSyncLogService;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

/**
 * ES 同步记录服务层实现。
 */
@Service
public class EsSyncLogServiceImpl extends ServiceImpl<EsSyncLogMapper, EsSyncLog> implements EsSyncLogService {

    private static final Logger log = LoggerFactory.getLogger(EsSyncLogServiceImpl.class);

    @Override
    public Long createSyncRecord(String targetType, Long targetId, String eventId, String esIndex, String syncAction) {
        // The initial status is the literal "PENDING", while markSkipped writes
        // SyncStatusEnums.SKIPPED.getCode(), so these status strings must stay consistent with
        // what the mapper queries select. The id is read after save has filled it in.
        EsSyncLog syncLog = new EsSyncLog();
        syncLog.setTargetType(targetType);
        syncLog.setTargetId(targetId);
        syncLog.setEventId(eventId);
        syncLog.setEsIndex(esIndex);
        syncLog.setSyncAction(syncAction);
        syncLog.setSyncStatus("PENDING");
        syncLog.setRetryCount((short) 0);
        save(syncLog);
        log.debug("ES\u935a\u5c7e\ue11e\u7481\u677f\u7d8d\u9352\u6d98\u7f13: id={}, target={}/{}, action={}",
                syncLog.getId(), targetType, targetId, syncAction);
        return syncLog.getId();
    }

    @Override
    public void markSuccess(Long id, String esDocId, String snapshotHash, Integer durationMs, Integer esResponseMs) {
        // The whole update is delegated to the mapper's markSuccess statement. Null is passed in
        // its fourth position, alongside the ES document id, snapshot hash and the two timings.
        baseMapper.markSuccess(id, esDocId, snapshotHash, null, durationMs, esResponseMs);
        log.debug("ES\u935a\u5c7e\ue11e\u93b4\u612c\u59db: id={}, esDocId={}", id, esDocId);
    }

    @Override
    public void markFailed(Long id, String error) {
        // The failure is recorded through incrementRetry with the error text, so any change to the
        // retry count or status happens in that mapper statement, not here.
        baseMapper.incrementRetry(id, error);
        log.warn("ES\u935a\u5c7e\ue11e\u6fb6\u8fab\u89e6(\u5bb8\u67e5\u20ac\u6391\ue583\u95b2\u5d88\u762f\u7481\u2103\u669f): id={}, error={}", id, error);
    }

    @Override
    public void markSkipped(Long id) {
        // Only the status column is set. Retry count and last error keep their values, and an id
        // with no matching row updates nothing without raising an error.
        lambdaUpdate()
                .eq(EsSyncLog::getId, id)
                .set(EsSyncLog::getSyncStatus, SyncStatusEnums.SKIPPED.getCode())
                .update();
        log.debug("ES\u935a\u5c7e\ue11e\u74ba\u5ba0\u7e43(\u93c3\u72b2\u5f49\u951f?: id={}", id);
    }

    @Override
    public List<EsSyncLog> getPendingQueue(int limit) {
        // limit goes straight to the mapper query with no bounds check here, so the caller chooses
        // the batch size.
        return baseMapper.selectPendingQueue(limit);
    }

    /**
     * 将EsSyncLog实体对象转换为EsSyncLogVO展示对象
     *
     * @param esSyncLog 数据库实体对象
     * @return EsSyncLogVO 展示对象
     */
    @Override
    public EsSyncLogVO convertToVO(EsSyncLog esSyncLog) {
        // A null entity maps to null instead of throwing. Otherwise every field, including retry
        // count, last error, snapshot data and timings, is copied as-is.
        if (esSyncLog == null) {
            return null;
        }

        return EsSyncLogVO.builder()
                .id(esSyncLog.getId())
                .targetType(esSyncLog.getTargetType())
                .targetId(esSyncLog.getTargetId())
                .eventId(esSyncLog.getEventId())
                .esIndex(esSyncLog.getEsIndex())
                .esDocId(esSyncLog.getEsDocId())
                .syncAction(esSyncLog.getSyncAction())
                .syncStatus(esSyncLog.getSyncStatus())
                .retryCount(esSyncLog.getRetryCount())
                .lastError(esSyncLog.getLastError())
                .snapshotHash(esSyncLog.getSnapshotHash())
                .snapshotVersion(esSyncLog.getSnapshotVersion())
                .processDurationMs(esSyncLog.getProcessDurationMs())
                .esResponseMs(esSyncLog.getEsResponseMs())
                .createTime(esSyncLog.getCreateTime())
                .updateTime(esSyncLog.getUpdateTime())
                .build();
    }
}
