package com.weldanex.index.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.weldanex.index.entity.FilesDataSchema;

import org.apache.ibatis.annotations.Mapper;

/**
 * <p>
 * 文件数据模板定义表 Mapper 接口
 * </p>
 *
 */
@Mapper
public interface FilesDataSchemaMapper extends BaseMapper<FilesDataSchema> {

}
