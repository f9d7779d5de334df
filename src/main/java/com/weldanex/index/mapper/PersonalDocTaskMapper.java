package com.weldanex.index.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.weldanex.index.entity.PersonalDocTask;

import org.apache.ibatis.annotations.Mapper;

/**
 * <p>
 * 个人文档处理任务表 Mapper 接口
 * </p>
 *
 */
@Mapper
public interface PersonalDocTaskMapper extends BaseMapper<PersonalDocTask> {

}
