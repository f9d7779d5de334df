/*
 * Writes and reads audit rows for personal-library actions through MyBatis-Plus. log and logSync
 * both build the entity with buildLog and then save it. log is @Async and turns any failure into
 * an error log line, while logSync inserts on the caller's thread and lets exceptions reach the
 * caller. The two list methods return rows newest first, capped by a LIMIT clamped into a fixed
 * range.
 */
package com.weldanex.index.service.personal.impl;

import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.weldanex.index.entity.PersonalDocLog;
import com.weldanex.index.enums.PersonalDocActionType;
import com.weldanex.index.mapper.PersonalDocLogMapper;
import com.weldanex.index.service.personal.PersonalDocLogService;

import java.time.LocalDateTime;
import java.util.List;
import java.util.Map;

import lombok.extern.slf4j.Slf4j;
import org.springframework.scheduling.annotation.Async;
import org.springframework.stereotype.Service;

/**
 * 个人库操作审计日志实现。
 *
 * <p>异步写入时异常仅记录日志，不影响主链路。</p>
 */
@Slf4j
@Service
public class PersonalDocLogServiceImpl extends ServiceImpl<PersonalDocLogMapper, PersonalDocLog> implements PersonalDocLogService {
    /**
     * Shared by every call, including concurrent async ones, and used only to turn detail maps
     * into JSON strings.
     */
    private static final ObjectMapper OBJECT_MAPPER = new ObjectMapper();

    /**
     * Spring runs this on its executor only when it is called through the bean proxy; a call from
     * inside this class would run inline on the caller's thread.
     */
    @Override
    @Async
    public void log(String userId, Long docId, Long folderId, PersonalDocActionType action,
                    Map<String, Object> detail, String ip) {
        // The catch covers buildLog as well as the insert, so a null action is swallowed here too.
        try {
            this.save(buildLog(userId, docId, folderId, action, detail, ip));
        } catch (Exception ex) {
            // 失败静默：异步审计写入失败不影响主链路
            log.error("异步写入个人库审计日志失败: userId={}, action={}", userId, action, ex);
        }
    }

    @Override
    public void logSync(String userId, Long docId, Long folderId, PersonalDocActionType action,
                        Map<String, Object> detail, String ip) {
        // 同步落库，返回前可立即查询
        this.save(buildLog(userId, docId, folderId, action, detail, ip));
    }

    @Override
    public List<PersonalDocLog> listByDoc(Long docId, Integer limit) {
        // A null limit gives 20, and any other value is clamped into 1..200: 0 becomes 1 and 1000
        // becomes 200. n is an int, so only digits are concatenated into LIMIT.
        int n = limit == null ? 20 : Math.max(1, Math.min(limit, 200));
        return lambdaQuery()
                .eq(PersonalDocLog::getDocId, docId)
                .orderByDesc(PersonalDocLog::getActionTime)
                .last("LIMIT " + n)
                .list();
    }

    @Override
    public List<PersonalDocLog> listByUser(String userId, Integer limit) {
        // 按用户查日志
        int n = limit == null ? 50 : Math.max(1, Math.min(limit, 500));
        // The clamp above gives 50 for null and otherwise keeps the value in 1..500, so 600
        // becomes 500.
        return lambdaQuery()
                .eq(PersonalDocLog::getUserId, userId)
                .orderByDesc(PersonalDocLog::getActionTime)
                .last("LIMIT " + n)
                .list();
    }

    // ========================================================================
    // 私有辅助：构建实体
    // ========================================================================

    /**
     * 将日志参数构建为 {@link PersonalDocLog} 实体（含 JSON 序列化）。
     */
    private PersonalDocLog buildLog(String userId, Long docId, Long folderId,
                                    PersonalDocActionType action,
                                    Map<String, Object> detail, String ip) {
        PersonalDocLog logEntity = new PersonalDocLog();
        logEntity.setUserId(userId);
        logEntity.setDocId(docId);
        logEntity.setFolderId(folderId);
        // A null action throws here: log catches the exception, but logSync passes it on.
        logEntity.setActionType(action.getCode());
        logEntity.setActionIp(ip);
        // Stamped at build time, so for log it is when the executor thread runs, which can be
        // later than the caller's action.
        logEntity.setActionTime(LocalDateTime.now());
        // A null or empty detail leaves actionDetail unset. If serialization fails, a warning is
        // logged and the row is still saved without the detail.
        if (detail != null && !detail.isEmpty()) {
            try {
                logEntity.setActionDetail(OBJECT_MAPPER.writeValueAsString(detail));
            } catch (JsonProcessingException e) {
                log.warn("序列化审计日志 actionDetail 失败: {}", e.getMessage());
            }
        }
        return logEntity;
    }
}
