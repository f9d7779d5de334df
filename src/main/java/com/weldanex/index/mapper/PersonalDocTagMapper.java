package com.weldanex.index.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.weldanex.index.entity.PersonalDocTag;

import org.apache.ibatis.annotations.Mapper;

/**
 * <p>
 * 个人文档标签关联表 Mapper 接口
 * </p>
 *
 */
@Mapper
public interface PersonalDocTagMapper extends BaseMapper<PersonalDocTag> {

}
