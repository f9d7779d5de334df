package com.weldanex.index.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.weldanex.index.entity.EsSyncLog;

import java.util.List;

import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.annotations.Select;
import org.apache.ibatis.annotations.Update;

/**
 * <p>
 * ES同步日志表 Mapper 接口
 * </p>
 */
@Mapper
public interface EsSyncLogMapper extends BaseMapper<EsSyncLog> {

    /**
     * 查询待同步队列 (PENDING/FAILED)，按创建时间升序，其次按重试次数升序
     */
    @Select("SELECT * FROM es_sync_log WHERE sync_status IN ('PENDING', 'FAILED') AND (retry_count < 5 OR sync_status = 'FAILED') ORDER BY create_time ASC, retry_count ASC LIMIT #{limit}")
    List<EsSyncLog> selectPendingQueue(@Param("limit") int limit);

    /**
     * 标记重试次数+1，同时记录错误信息
     */
    @Update("UPDATE es_sync_log SET retry_count = COALESCE(retry_count, 0) + 1, sync_status = 'PENDING', last_error = #{error}, update_time = NOW() WHERE id = #{id}")
    void incrementRetry(@Param("id") Long id, @Param("error") String error);

    /**
     * 标记同步成功
     */
    @Update("UPDATE es_sync_log SET sync_status = 'SUCCESS', es_doc_id = #{esDocId}, snapshot_hash = #{hash}, snapshot_version = #{version}, process_duration_ms = #{durationMs}, es_response_ms = #{esResponseMs}, update_time = NOW() WHERE id = #{id}")
    void markSuccess(@Param("id") Long id, @Param("esDocId") String esDocId, @Param("hash") String hash,
                     @Param("version") Integer version, @Param("durationMs") Integer durationMs, @Param("esResponseMs") Integer esResponseMs);
}
