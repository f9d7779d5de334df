package com.weldanex.index.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.weldanex.index.entity.FilesMeta;

import org.apache.ibatis.annotations.Mapper;

/**
 * <p>
 * 文件元数据表 Mapper 接口
 * </p>
 *
 */
@Mapper
public interface FilesMetaMapper extends BaseMapper<FilesMeta> {

}
