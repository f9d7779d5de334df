/*
 * Mapper for user profiles, adding a lookup by user code.
 */
package com.weldanex.index.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.weldanex.index.entity.IndexUser;

import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.annotations.Select;

/**
 * <p>
 * 用户档案表 Mapper 接口
 * </p>
 *
 */
@Mapper
public interface IndexUserMapper extends BaseMapper<IndexUser> {

    /**
     * Returns null when no row has this code. If several rows match, MyBatis throws instead of
     * picking one.
     */
    @Select("""
            SELECT* FROM index_users
            WHERE code = #{code}
            """)
    IndexUser selectByCode(@Param("code") String code);
}
