package com.weldanex.index.service;

import java.util.Map;

/**
 * ES 索引变更通知服务。
 *
 * 事件类型说明：
 * - syncIndex：索引同步
 * - deleteIndex：索引删除
 * - docGenerated：文档生成完成
 */
public interface IndexNotifyService {

    /**
     * 通知 med-search 同步索引。
     *
     * @param indexId files_index 主键（数字）
     * @deprecated 请使用 {@link #notifySyncIndex(Long, Map)}。
     */
    @Deprecated
    void notifySyncIndex(String indexId);

    /**
     * 通知 med-search 同步索引（携带元数据）。
     *
     * @param indexId  files_index 主键
     * @param metadata 索引元数据
     */
    void notifySyncIndex(Long indexId, Map<String, Object> metadata);

    /**
     * 通知 med-search 删除索引。
     *
     * @param fileKey 用于关联 files_index 的业务键
     */
    void notifyDeleteIndex(String fileKey);

    /**
     * 通知文档生成完成。
     *
     * @param fileKey 用于关联 files_index 的业务键
     */
    void notifyDocGenerated(String fileKey);
}
