package com.weldanex.index.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.weldanex.index.entity.SyncEsTasks;

import org.apache.ibatis.annotations.Mapper;

/**
 * <p>
 * ES同步任务表 Mapper 接口
 * </p>
 *
 */
@Mapper
public interface SyncEsTasksMapper extends BaseMapper<SyncEsTasks> {

}
