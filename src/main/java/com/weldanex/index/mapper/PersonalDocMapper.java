package com.weldanex.index.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.weldanex.index.entity.PersonalDoc;

import org.apache.ibatis.annotations.Mapper;

/**
 * <p>
 * 个人文档注册表 Mapper 接口
 * </p>
 *
 */
@Mapper
public interface PersonalDocMapper extends BaseMapper<PersonalDoc> {

}
