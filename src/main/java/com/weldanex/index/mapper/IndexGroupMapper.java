package com.weldanex.index.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.weldanex.index.entity.IndexGroup;

import org.apache.ibatis.annotations.Mapper;

/**
 * <p>
 * 群组表 Mapper 接口
 * </p>
 *
 */
@Mapper
public interface IndexGroupMapper extends BaseMapper<IndexGroup> {

}
