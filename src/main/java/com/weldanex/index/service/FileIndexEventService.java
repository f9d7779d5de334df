package com.weldanex.index.service;

import com.weldanex.index.entity.FileConversionChain;
import com.weldanex.index.entity.FilesInfo;

import java.util.List;

/**
 * <p>
 * 文件索引事件跟踪服务接口。
 * 为一次入库流程维护文件转换链（父子链）结构，记录入库和转换过程的状态。
 * </p>
 *
 * @see com.weldanex.index.entity.FileConversionChain
 * @see com.weldanex.index.entity.FilesInfo
 */
public interface FileIndexEventService {

    /**
     * 登记入库事件。
     *
     * @param sourceFile   源文件
     * @param operatorId   操作人 ID
     * @param operatorName 操作人姓名
     * @param orgId        组织 ID
     * @param groupId      组 ID
     * @return 事件 ID
     */
    String register(FilesInfo sourceFile, Long operatorId, String operatorName, Long orgId, Long groupId);

    // ===================== 转换链节点 =====================

    /**
     * 记录一次文件转换，追加到指定事件下。
     *
     * @param eventId       事件 ID
     * @param sourceFile    源文件
     * @param targetFile    目标文件
     * @param convertType   转换类型
     * @param converter     转换器
     * @return 转换链节点 ID
     */
    Long recordConversion(String eventId, FilesInfo sourceFile, FilesInfo targetFile,
                          String convertType, String converter);

    // ===================== 状态更新 =====================

    /**
     * 标记转换链节点处理成功。
     *
     * @param chainId    转换链节点 ID
     * @param durationMs 耗时（毫秒）
     * @param outputSize 结果文件大小
     */
    void markSuccess(Long chainId, Long durationMs, Long outputSize);

    /**
     * 标记转换链节点处理失败。
     *
     * @param chainId      转换链节点 ID
     * @param errorMessage 错误信息
     */
    void markFailed(Long chainId, String errorMessage);

    /**
     * 完成事件。
     *
     * @param eventId 事件 ID
     */
    void completeEvent(String eventId);

    /**
     * 事件部分完成。
     *
     * @param eventId 事件 ID
     * @param reason  说明
     */
    void partialComplete(String eventId, String reason);

    /**
     * 事件失败。
     *
     * @param eventId      事件 ID
     * @param errorMessage 错误信息
     */
    void failEvent(String eventId, String errorMessage);

    // ===================== 上下游查询 =====================

    /**
     * 查询指定节点的所有上游节点（祖先）。
     *
     * @param fileId 起始文件 ID
     * @return 祖先节点列表
     */
    List<FileConversionChain> getAncestors(Long fileId);

    /**
     * 查询指定节点的所有下游节点。
     *
     * @param fileId 起始文件 ID
     * @return 下游节点列表
     */
    List<FileConversionChain> getDescendants(Long fileId);

    /**
     * 查询指定事件下的所有节点。
     *
     * @param eventId 事件 ID
     * @return 该事件的节点列表
     */
    List<FileConversionChain> getByEventId(String eventId);

    /**
     * 查询待处理的转换链节点。
     *
     * @param limit 最多返回数量
     * @return 待处理的节点列表
     */
    List<FileConversionChain> getPendingTasks(int limit);
}
