package com.weldanex.index.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.weldanex.index.entity.DocPermissions;

import org.apache.ibatis.annotations.Mapper;

/**
 * <p>
 * 文档权限表 Mapper 接口
 * </p>
 *
 */
@Mapper
public interface DocPermissionsMapper extends BaseMapper<DocPermissions> {

}
