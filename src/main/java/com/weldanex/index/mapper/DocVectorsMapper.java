package com.weldanex.index.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.weldanex.index.entity.DocVectors;

import org.apache.ibatis.annotations.Mapper;

/**
 * <p>
 * 文档切片向量数据表 Mapper 接口
 * </p>
 *
 */
@Mapper
public interface DocVectorsMapper extends BaseMapper<DocVectors> {

}
