package com.weldanex.index.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.weldanex.index.entity.IndexOrg;

import org.apache.ibatis.annotations.Mapper;

/**
 * <p>
 * 机构信息表 Mapper 接口
 * </p>
 *
 */
@Mapper
public interface IndexOrgMapper extends BaseMapper<IndexOrg> {

}
