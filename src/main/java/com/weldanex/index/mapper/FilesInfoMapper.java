package com.weldanex.index.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.weldanex.index.entity.FilesInfo;

import org.apache.ibatis.annotations.Mapper;

/**
 * <p>
 * 文件存储信息表 Mapper 接口
 * </p>
 *
 */
@Mapper
public interface FilesInfoMapper extends BaseMapper<FilesInfo> {

}
