package com.weldanex.index.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.weldanex.index.entity.PersonalFolder;

import org.apache.ibatis.annotations.Mapper;

/**
 * <p>
 * 个人文件夹表 Mapper 接口
 * </p>
 *
 */
@Mapper
public interface PersonalFolderMapper extends BaseMapper<PersonalFolder> {

}
