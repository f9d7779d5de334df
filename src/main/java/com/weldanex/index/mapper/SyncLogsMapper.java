package com.weldanex.index.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.weldanex.index.entity.SyncLogs;

import org.apache.ibatis.annotations.Mapper;

/**
 * <p>
 * DB→ES同步进度追踪表 Mapper 接口
 * </p>
 *
 */
@Mapper
public interface SyncLogsMapper extends BaseMapper<SyncLogs> {

}
