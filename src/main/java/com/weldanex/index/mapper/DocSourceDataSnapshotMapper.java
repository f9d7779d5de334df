package com.weldanex.index.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.weldanex.index.entity.DocSourceDataSnapshot;

import org.apache.ibatis.annotations.Mapper;

/**
 * <p>
 * 源数据快照表 Mapper 接口
 * </p>
 *
 */
@Mapper
public interface DocSourceDataSnapshotMapper extends BaseMapper<DocSourceDataSnapshot> {

}
