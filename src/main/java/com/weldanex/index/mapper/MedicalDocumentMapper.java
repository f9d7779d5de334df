package com.weldanex.index.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.weldanex.index.entity.MedicalDocument;

import org.apache.ibatis.annotations.Mapper;

/**
 * <p>
 * 文档主表 Mapper 接口
 * </p>
 *
 */
@Mapper
public interface MedicalDocumentMapper extends BaseMapper<MedicalDocument> {

}
