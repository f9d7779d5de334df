package com.weldanex.index.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.weldanex.index.entity.FilesType;

import org.apache.ibatis.annotations.Mapper;

/**
 * <p>
 * 文件类型字典表 Mapper 接口
 * </p>
 *
 */
@Mapper
public interface FilesTypeMapper extends BaseMapper<FilesType> {

}
