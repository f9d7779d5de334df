package com.weldanex.index.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.weldanex.index.entity.FilesAnnotation;

import org.apache.ibatis.annotations.Mapper;

/**
 * <p>
 * 文件批注标记表 Mapper 接口
 * </p>
 *
 */
@Mapper
public interface FilesAnnotationMapper extends BaseMapper<FilesAnnotation> {

}
