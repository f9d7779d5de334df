package com.weldanex.index.service.personal;

import com.weldanex.common.dto.PageResult;
import com.weldanex.index.dto.personal.PersonalDocConvertDTO;
import com.weldanex.index.dto.personal.PersonalDocMergeDTO;
import com.weldanex.index.dto.personal.PersonalDocTaskCleanResultVO;
import com.weldanex.index.dto.personal.PersonalDocTaskVO;

/**
 * 转换 / 融合任务服务。
 */
public interface PersonalDocTaskService {

    /** 提交转换任务 */
    PersonalDocTaskVO submitConvert(String userId, PersonalDocConvertDTO dto);

    /** 提交融合任务 */
    PersonalDocTaskVO submitMerge(String userId, PersonalDocMergeDTO dto);

    /** 查询任务进度 */
    PersonalDocTaskVO getProgress(String userId, Long taskId);

    /**
     * 返回可下载的任务输出存储 key。
     *
     * @param userId 用户 ID
     * @param taskId 任务 ID
     * @return 输出对象 key
     */
    String getOutputStoreKeyForDownload(String userId, Long taskId);

    /** 列任务（分页），支持按状态/类型过滤 */
    PageResult<PersonalDocTaskVO> listTasks(String userId, Integer current, Integer pageSize,
                                            String statusFilter, String typeFilter);

    /** 取消任务 */
    void cancel(String userId, Long taskId);

    /**
     * 清理已结束的任务。
     *
     * @return 清理结果
     */
    PersonalDocTaskCleanResultVO cleanFinished(String userId, Integer days);
}
