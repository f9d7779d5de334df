/*
 * Builds storage dashboard data by combining live status from the storage monitor with aggregate
 * queries over the files_index and files_type tables. getOverview and getDiskInfo copy status
 * fields and map each disk entry into a DiskInfoItem; getOverview also adds a document count and a
 * summed file size from the database. The statistics methods run selectMaps queries and convert
 * each returned row map through getStr and getLong, which tolerate null and non-numeric column
 * values. Database failures in these methods are logged and turned into zero or an empty list,
 * while calls to the storage monitor are not caught. The three collaborators are injected through
 * the constructor and never change.
 */
package com.weldanex.index.service.impl;

import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.weldanex.index.entity.FilesIndex;
import com.weldanex.index.entity.FilesType;
import com.weldanex.index.dto.ArchiveTrendVO;
import com.weldanex.index.dto.FileTypeStatVO;
import com.weldanex.index.dto.StorageOverviewVO;
import com.weldanex.index.dto.StorageTypeInfoVO;
import com.weldanex.index.mapper.FilesIndexMapper;
import com.weldanex.index.mapper.FilesTypeMapper;
import com.weldanex.index.service.StorageStatisticsService;
import com.weldanex.storage.core.StorageMonitorService;
import com.weldanex.storage.dto.DiskSpaceDTO;
import com.weldanex.storage.dto.StorageStatusDTO;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;
import org.springframework.stereotype.Service;

/**
 * 存储统计服务实现
 * 聚合存储监控信息 + 归档数据库统计数据
 */
@Slf4j
@Service
public class StorageStatisticsServiceImpl implements StorageStatisticsService {

    /**
     * Supplies storage status and per-disk space figures; exceptions from its calls propagate to
     * the caller.
     */
    private final StorageMonitorService storageMonitorService;
    /**
     * Counted for documents, always excluding rows whose status is DELETED.
     */
    private final FilesIndexMapper filesIndexMapper;
    /**
     * Summed for file sizes, always limited to rows with deleted = 0.
     */
    private final FilesTypeMapper filesTypeMapper;

    public StorageStatisticsServiceImpl(StorageMonitorService storageMonitorService,
                                         FilesIndexMapper filesIndexMapper,
                                         FilesTypeMapper filesTypeMapper) {
        this.storageMonitorService = storageMonitorService;
        this.filesIndexMapper = filesIndexMapper;
        this.filesTypeMapper = filesTypeMapper;
    }

    /**
     * The document count and file size come from helpers that return 0 on database failure, so the
     * overview is still built when queries fail.
     */
    @Override
    public StorageOverviewVO getOverview() {
        // 获取存储状态
        StorageStatusDTO storageStatus = storageMonitorService.getStorageStatus();

        // 获取归档总数（使用 files_index 表）
        Long totalDocCount = getTotalDocCount();

        // 获取文件总大小（使用 files_type 表累加）
        Long totalFileSize = getTotalFileSize();

        // 获取磁盘空间信息
        List<DiskSpaceDTO> diskSpaceList = storageMonitorService.getDiskSpaceInfo();
        // Copies each DiskSpaceDTO field by field, keeping the monitor's list order.
        List<StorageOverviewVO.DiskInfoItem> diskInfoItems = diskSpaceList.stream()
                .map(d -> StorageOverviewVO.DiskInfoItem.builder()
                        .mountPath(d.getMountPath())
                        .totalSpace(d.getTotalSpace())
                        .usedSpace(d.getUsedSpace())
                        .usableSpace(d.getUsableSpace())
                        .usagePercent(d.getUsagePercent())
                        .build())
                .collect(Collectors.toList());

        // File count and the upload, download and delete counters come from the monitor, not from
        // the database.
        return StorageOverviewVO.builder()
                .storageType(storageStatus.getStorageType())
                .available(storageStatus.isAvailable())
                .statusMessage(storageStatus.getStatusMessage())
                .totalSpace(storageStatus.getTotalSpace())
                .usedSpace(storageStatus.getUsedSpace())
                .usableSpace(storageStatus.getUsableSpace())
                .usagePercent(storageStatus.getUsagePercent())
                .totalDocCount(totalDocCount)
                .totalFileSize(totalFileSize != null ? totalFileSize : storageStatus.getTotalFileSize())
                .totalFileCount(storageStatus.getTotalFileCount())
                .uploadCount(storageStatus.getUploadCount())
                .downloadCount(storageStatus.getDownloadCount())
                .deleteCount(storageStatus.getDeleteCount())
                .bucketName(storageStatus.getBucketName())
                .endpoint(storageStatus.getEndpoint())
                .basePath(storageStatus.getBasePath())
                .diskInfoList(diskInfoItems)
                .build();
    }

    /**
     * Uses the same status and disk mapping as getOverview but leaves document count, file totals,
     * operation counters, bucket and endpoint unset.
     */
    @Override
    public StorageOverviewVO getDiskInfo() {
        // 获取存储状态
        StorageStatusDTO storageStatus = storageMonitorService.getStorageStatus();

        // 获取磁盘空间信息
        List<DiskSpaceDTO> diskSpaceList = storageMonitorService.getDiskSpaceInfo();
        List<StorageOverviewVO.DiskInfoItem> diskInfoItems = diskSpaceList.stream()
                .map(d -> StorageOverviewVO.DiskInfoItem.builder()
                        .mountPath(d.getMountPath())
                        .totalSpace(d.getTotalSpace())
                        .usedSpace(d.getUsedSpace())
                        .usableSpace(d.getUsableSpace())
                        .usagePercent(d.getUsagePercent())
                        .build())
                .collect(Collectors.toList());

        return StorageOverviewVO.builder()
                .storageType(storageStatus.getStorageType())
                .available(storageStatus.isAvailable())
                .statusMessage(storageStatus.getStatusMessage())
                .totalSpace(storageStatus.getTotalSpace())
                .usedSpace(storageStatus.getUsedSpace())
                .usableSpace(storageStatus.getUsableSpace())
                .usagePercent(storageStatus.getUsagePercent())
                .basePath(storageStatus.getBasePath())
                .diskInfoList(diskInfoItems)
                .build();
    }

    @Override
    public List<FileTypeStatVO> getStatsByFileType() {
        try {
            // One row per file_type among rows with deleted = 0; coalesce makes a group whose
            // sizes are all null sum to 0. Example: three rows sized 10, 20 and null give cnt 3
            // and total_size 30.
            List<Map<String, Object>> results = filesTypeMapper.selectMaps(
                    new QueryWrapper<FilesType>()
                            .select("file_type", "count(*) as cnt", "coalesce(sum(file_size), 0) as total_size")
                            .eq("deleted", 0)
                            .groupBy("file_type")
            );
            if (results == null || results.isEmpty()) {
                return Collections.emptyList();
            }
            // getLong is used because the count and sum columns may arrive as different Number
            // types or as text.
            return results.stream()
                    .map(m -> FileTypeStatVO.builder()
                            .fileType(getStr(m, "file_type"))
                            .fileCount(getLong(m, "cnt"))
                            .totalSize(getLong(m, "total_size"))
                            .build())
                    .collect(Collectors.toList());
        } catch (Exception e) {
            // Any query or mapping error yields an empty list instead of an exception.
            log.error("按文件类型统计失败", e);
            return Collections.emptyList();
        }
    }

    @Override
    public List<ArchiveTrendVO> getArchiveTrend(int months) {
        // Zero or negative input falls back to twelve months.
        if (months <= 0) {
            months = 12;
        }
        // Months are grouped by to_char text in YYYY-MM form, ordered newest first, and cut to the
        // requested count by the appended LIMIT clause.
        try {
            // 查询归档文档按月统计（使用 files_index 表的 create_time）
            // PostgreSQL: to_char(create_time, 'YYYY-MM')
            List<Map<String, Object>> docResults = filesIndexMapper.selectMaps(
                    new QueryWrapper<FilesIndex>()
                            .select("to_char(create_time, 'YYYY-MM') as month", "count(*) as doc_count")
                            .ne("status", "DELETED")
                            .groupBy("to_char(create_time, 'YYYY-MM')")
                            .orderByDesc("to_char(create_time, 'YYYY-MM')")
                            .last("LIMIT " + months)
            );

            // 查询文件大小按月统计（使用 files_type 表的 create_time）
            List<Map<String, Object>> sizeResults = filesTypeMapper.selectMaps(
                    new QueryWrapper<FilesType>()
                            .select("to_char(create_time, 'YYYY-MM') as month", "coalesce(sum(file_size), 0) as total_size")
                            .eq("deleted", 0)
                            .groupBy("to_char(create_time, 'YYYY-MM')")
                            .orderByDesc("to_char(create_time, 'YYYY-MM')")
                            .last("LIMIT " + months)
            );

            // 按月份合并文档数和文件大小
            Map<String, Long> sizeMap = new LinkedHashMap<>();
            // Sizes are indexed by month text first so each document row can look its size up;
            // rows with a null month are skipped.
            if (sizeResults != null) {
                for (Map<String, Object> m : sizeResults) {
                    String month = getStr(m, "month");
                    if (month != null) {
                        sizeMap.put(month, getLong(m, "total_size"));
                    }
                }
            }

            // The result follows the document rows, so with no documents it is empty even when
            // size rows exist.
            if (docResults == null || docResults.isEmpty()) {
                return Collections.emptyList();
            }

            // Keeps the document query's newest-first order. Each query applies its own limit, so
            // a month can be missing from the sizes: with months = 2, documents in months A and B,
            // and sizes in a newer month C and in A, month B gets size 0.
            return docResults.stream()
                    .map(row -> {
                        String rowMonth = getStr(row, "month");
                        long docCount = getLong(row, "doc_count");
                        long totalSize = sizeMap.getOrDefault(rowMonth, 0L);
                        return ArchiveTrendVO.builder()
                                .month(rowMonth)
                                .docCount(docCount)
                                .totalSize(totalSize)
                                .build();
                    })
                    .collect(Collectors.toList());
        } catch (Exception e) {
            log.error("获取归档趋势失败", e);
            return Collections.emptyList();
        }
    }

    /**
     * Any storage type other than "MINIO", including null, takes the local-disk branch and reports
     * basePath.
     */
    @Override
    public StorageTypeInfoVO getStorageTypeInfo() {
        StorageStatusDTO storageStatus = storageMonitorService.getStorageStatus();

        String storageType = storageStatus.getStorageType();

        StorageTypeInfoVO.StorageTypeInfoVOBuilder builder = StorageTypeInfoVO.builder()
                .storageType(storageType)
                .available(storageStatus.isAvailable())
                .statusMessage(storageStatus.getStatusMessage());

        // 根据存储类型填充不同字段
        if ("MINIO".equals(storageType)) {
            // Endpoint and bucket are filled only for this type; secure is set to false whatever
            // the status says.
            builder.storageTypeName("MinIO对象存储")
                    .endpoint(storageStatus.getEndpoint())
                    .bucketName(storageStatus.getBucketName())
                    .secure(false);
        } else {
            builder.storageTypeName("本地磁盘存储")
                    .basePath(storageStatus.getBasePath());
        }

        return builder.build();
    }

    /**
     * A null count or any query error gives 0, so getOverview never fails here.
     */
    private Long getTotalDocCount() {
        try {
            Long count = filesIndexMapper.selectCount(
                    new QueryWrapper<FilesIndex>().ne("status", "DELETED")
            );
            return count != null ? count : 0L;
        } catch (Exception e) {
            log.warn("获取归档文档总数失败", e);
            return 0L;
        }
    }

    /**
     * 获取存储文件总大小
     * 通过累加 files_type 表中所有未删除文件的 file_size
     */
    private Long getTotalFileSize() {
        try {
            // An aggregate with no groupBy returns a single row, so only the first map is read; an
            // empty result or an error gives 0.
            List<Map<String, Object>> results = filesTypeMapper.selectMaps(
                    new QueryWrapper<FilesType>()
                            .select("coalesce(sum(file_size), 0) as total_size")
                            .eq("deleted", 0)
            );
            if (results != null && !results.isEmpty()) {
                return getLong(results.get(0), "total_size");
            }
            return 0L;
        } catch (Exception e) {
            log.warn("获取存储文件总大小失败", e);
            return 0L;
        }
    }

    /**
     * A missing or null value stays null, and such a month later finds no sizeMap entry.
     */
    private String getStr(Map<String, Object> map, String key) {
        Object val = map.get(key);
        return val != null ? val.toString() : null;
    }

    /**
     * Never throws on bad data. Null gives 0, a Number is truncated through longValue, and any
     * other value is parsed as a decimal string.
     */
    private long getLong(Map<String, Object> map, String key) {
        Object val = map.get(key);
        if (val == null) {
            return 0L;
        }
        if (val instanceof Number) {
            return ((Number) val).longValue();
        }
        try {
            // Example: "12.7" gives 12; "abc" raises NumberFormatException and falls back to 0.
            return new BigDecimal(val.toString()).longValue();
        } catch (NumberFormatException e) {
            return 0L;
        }
    }
}
