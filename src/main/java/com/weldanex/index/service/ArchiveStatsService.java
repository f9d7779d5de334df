package com.weldanex.index.service;

import com.weldanex.index.dto.ArchiveStatsVO;

/**
 * <p>
 * 归档统计业务接口。
 * 聚合归档相关的多维度统计数据。
 * </p>
 */
public interface ArchiveStatsService {

    /**
     * 获取归档工作台全维度统计数据。
     *
     * @return 归档统计信息
     */
    ArchiveStatsVO getArchiveStats(String dimension);
}
