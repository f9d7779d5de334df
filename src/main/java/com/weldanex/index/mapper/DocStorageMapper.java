package com.weldanex.index.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.weldanex.index.entity.DocStorage;

import org.apache.ibatis.annotations.Mapper;

/**
 * <p>
 * 文档存储表 Mapper 接口
 * </p>
 *
 */
@Mapper
public interface DocStorageMapper extends BaseMapper<DocStorage> {

}
