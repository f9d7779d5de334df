/*
 * Adds two counter updates to the file_index_event mapper, each adding a delta to a total inside
 * one SQL statement.
 */
package com.weldanex.index.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.weldanex.index.entity.FileIndexEvent;

import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.annotations.Update;

/**
 * <p>
 * 文件索引事件表 Mapper 接口
 * </p>
 */
@Mapper
public interface FileIndexEventMapper extends BaseMapper<FileIndexEvent> {

    /**
     * COALESCE treats a NULL total_files as 0, so a delta of 3 on NULL stores 3. If the event row
     * is soft-deleted or missing, nothing changes and no error is raised.
     */
    @Update("UPDATE file_index_event SET total_files = COALESCE(total_files, 0) + #{delta}, update_time = NOW() WHERE event_id = #{eventId} AND deleted = 0")
    void incrementTotalFiles(@Param("eventId") String eventId, @Param("delta") Long delta);

    /**
     * Same pattern for converted_count. Because the addition happens inside the UPDATE, concurrent
     * callers do not overwrite each other's deltas.
     */
    @Update("UPDATE file_index_event SET converted_count = COALESCE(converted_count, 0) + #{delta}, update_time = NOW() WHERE event_id = #{eventId} AND deleted = 0")
    void incrementConvertedCount(@Param("eventId") String eventId, @Param("delta") Long delta);
}
