package com.weldanex.index.service.personal;

import com.weldanex.index.entity.PersonalDocLog;
import com.weldanex.index.enums.PersonalDocActionType;

import java.util.List;
import java.util.Map;

/**
 * 个人库操作审计日志服务。
 */
public interface PersonalDocLogService {

    /**
     * 写一条审计（异步）。即便失败也不影响主链路。
     *
     * <p>调用此方法<b>不会等待日志入库完成</b>才返回；
     * 需要返回前日志已落库的场景请改调 {@link #logSync}。</p>
     *
     * @param userId       用户 ID
     * @param docId        可空
     * @param folderId     可空
     * @param action       动作类型
     * @param detail       可空，序列化为 JSON
     * @param actionIp     可空
     */
    void log(String userId, Long docId, Long folderId, PersonalDocActionType action,
             Map<String, Object> detail, String actionIp);

    /**
     * 同步写审计。
     *
     * <p>与 {@link #log} 参数一致，区别在于<b>当前线程直接执行 INSERT</b>，
     * 不经由 {@code @Async} 线程池，返回前日志已落库，可立即查询。</p>
     *
     * @param userId       用户 ID
     * @param docId        可空
     * @param folderId     可空
     * @param action       动作类型
     * @param detail       可空，序列化为 JSON
     * @param actionIp     可空
     */
    void logSync(String userId, Long docId, Long folderId, PersonalDocActionType action,
                 Map<String, Object> detail, String actionIp);

    /** 查询某文档最近的操作流（按时间倒序，最多 limit 条） */
    List<PersonalDocLog> listByDoc(Long docId, Integer limit);

    /**
     * 查询某用户最近的操作流（按时间倒序，最多 limit 条）。
     *
     * @param userId 用户 ID
     * @param limit  最多返回条数，范围 1~500，默认 50
     */
    List<PersonalDocLog> listByUser(String userId, Integer limit);
}
