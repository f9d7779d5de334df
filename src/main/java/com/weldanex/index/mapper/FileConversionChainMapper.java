/*
 * Mapper for file_conversion_chain rows that adds counts scoped to one event and walks the file
 * lineage through two database functions, fn_get_file_ancestors and fn_get_file_descendants.
 */
package com.weldanex.index.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.weldanex.index.entity.FileConversionChain;

import java.util.List;

import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.annotations.Select;

/**
 * <p>
 * 文件转换链路表 Mapper 接口
 * </p>
 */
@Mapper
public interface FileConversionChainMapper extends BaseMapper<FileConversionChain> {

    /**
     * Counts every chain row of the event, whatever its chain_status.
     */
    @Select("SELECT COUNT(*) FROM file_conversion_chain WHERE event_id = #{eventId}")
    int countByEventId(@Param("eventId") String eventId);

    /**
     * Same scope as countByEventId but only rows whose chain_status is SUCCESS.
     */
    @Select("SELECT COUNT(*) FROM file_conversion_chain WHERE event_id = #{eventId} AND chain_status = 'SUCCESS'")
    int countSuccessByEventId(@Param("eventId") String eventId);

    /**
     * The ids, their order and whether fileId itself appears are all decided by
     * fn_get_file_ancestors in the database.
     */
    @Select("SELECT ancestor_id FROM fn_get_file_ancestors(#{fileId})")
    List<Long> selectAncestorIds(@Param("fileId") Long fileId);

    /**
     * Mirror of selectAncestorIds, reading descendant_id from fn_get_file_descendants.
     */
    @Select("SELECT descendant_id FROM fn_get_file_descendants(#{fileId})")
    List<Long> selectDescendantIds(@Param("fileId") Long fileId);
}
