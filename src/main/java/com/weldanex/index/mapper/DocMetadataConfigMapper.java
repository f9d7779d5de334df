package com.weldanex.index.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.weldanex.index.entity.DocMetadataConfigEntity;

import org.apache.ibatis.annotations.Mapper;

/**
 * <p>
 * 文档元数据字段配置表 Mapper 接口
 * </p>
 *
 */
@Mapper
public interface DocMetadataConfigMapper extends BaseMapper<DocMetadataConfigEntity> {

}
