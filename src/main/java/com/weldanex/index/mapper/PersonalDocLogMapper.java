package com.weldanex.index.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.weldanex.index.entity.PersonalDocLog;

import org.apache.ibatis.annotations.Mapper;

/**
 * <p>
 * 个人文档变更记录表 Mapper 接口
 * </p>
 *
 */
@Mapper
public interface PersonalDocLogMapper extends BaseMapper<PersonalDocLog> {

}
