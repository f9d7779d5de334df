package com.weldanex.index.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.weldanex.index.entity.FilesData;

import org.apache.ibatis.annotations.Mapper;

/**
 * <p>
 * 文件自定义数据表 Mapper 接口
 * </p>
 *
 */
@Mapper
public interface FilesDataMapper extends BaseMapper<FilesData> {

}
