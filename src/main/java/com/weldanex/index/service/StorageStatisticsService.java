package com.weldanex.index.service;

import com.weldanex.index.dto.ArchiveTrendVO;
import com.weldanex.index.dto.FileTypeStatVO;
import com.weldanex.index.dto.StorageOverviewVO;
import com.weldanex.index.dto.StorageTypeInfoVO;

import java.util.List;

/**
 * <p>
 * 存储空间统计服务。
 * 提供磁盘容量、文件类型分布、归档趋势等存储统计数据。
 * </p>
 */
public interface StorageStatisticsService {

    /**
     * 获取存储统计概览。
     *
     * @return 存储概览数据
     */
    StorageOverviewVO getOverview();

    /**
     * 获取磁盘信息。
     *
     * @return 存储概览数据（含磁盘信息）
     */
    StorageOverviewVO getDiskInfo();

    /**
     * 按文件类型统计存储占用。
     *
     * @return 文件类型统计列表
     */
    List<FileTypeStatVO> getStatsByFileType();

    /**
     * 获取归档趋势数据。
     * 按月统计最近 months 个月的归档数量。
     *
     * @param months 统计月数
     * @return 归档趋势列表
     */
    List<ArchiveTrendVO> getArchiveTrend(int months);

    /**
     * 获取存储类型信息。
     *
     * @return 存储类型信息
     */
    StorageTypeInfoVO getStorageTypeInfo();
}
