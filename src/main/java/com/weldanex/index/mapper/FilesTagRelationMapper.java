package com.weldanex.index.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.weldanex.index.entity.FilesTagRelation;

import org.apache.ibatis.annotations.Mapper;

/**
 * <p>
 * 文件标签关联表 Mapper 接口
 * </p>
 *
 */
@Mapper
public interface FilesTagRelationMapper extends BaseMapper<FilesTagRelation> {

}
