/*
 * Mapper for tag definitions, with one extra query listing the categories in use.
 */
package com.weldanex.index.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.weldanex.index.entity.FilesTag;

import java.util.List;

import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Select;

/**
 * <p>
 * 标签定义表 Mapper 接口
 * </p>
 *
 */
@Mapper
public interface FilesTagMapper extends BaseMapper<FilesTag> {

    /**
     * Skips soft-deleted tags and null or blank categories, so a value such as '  ' never appears.
     * Each category is returned once, sorted ascending.
     */
    @Select("SELECT DISTINCT tag_category FROM files_tags WHERE deleted = 0 AND tag_category IS NOT NULL AND TRIM(tag_category) <> '' ORDER BY tag_category ASC")
    List<String> selectDistinctTagCategories();

}
