/*
 * Serves read-only storage statistics over HTTP: the storage type, overall status, disk space,
 * per-file-type totals and a monthly archive trend. Each GET handler makes one call to the
 * injected StorageStatisticsService and wraps the value it returns in Result.success. All
 * computation and data access happen in the service. The handlers share only that service
 * reference and can be called in any order; the type endpoint is the lightweight one a page can
 * call first to pick its storage view.
 */
package com.weldanex.index.controller;

import com.weldanex.common.result.Result;
import com.weldanex.index.dto.ArchiveTrendVO;
import com.weldanex.index.dto.FileTypeStatVO;
import com.weldanex.index.dto.StorageOverviewVO;
import com.weldanex.index.dto.StorageTypeInfoVO;
import com.weldanex.index.service.StorageStatisticsService;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.tags.Tag;

import java.util.List;

import lombok.extern.slf4j.Slf4j;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * 存储统计监控 Controller
 *
 * 提供两类统计数据：
 * 1. 整体状态（总览/磁盘/趋势）：
 *    - 总览：存储类型、磁盘空间、归档总数等
 *    - 磁盘空间：总空间/已用/可用/使用率，MINIO 模式下返回空列表
 *    - 归档趋势：按月统计文档入库数量和存储大小
 *
 * 2. 按文件类型统计（by-type）：
 *    - 按文件类型统计数量和大小
 *    - 数据来源于 files_type 表
 */
@Slf4j
@RestController
@RequestMapping("/document/stats/storage")
@Tag(name = "存储统计监控", description = "存储整体状态及磁盘空间监控")
public class StorageStatisticsController {

    /**
     * Set once by the constructor. Every endpoint delegates to this single collaborator.
     */
    private final StorageStatisticsService storageStatisticsService;

    /**
     * Constructor injection lets Spring supply the service and keeps the field final.
     */
    public StorageStatisticsController(StorageStatisticsService storageStatisticsService) {
        this.storageStatisticsService = storageStatisticsService;
    }

    @GetMapping("/type")
    @Operation(summary = "获取当前存储类型",
               description = "前端通过此接口判断当前生效的存储类型（MINIO/DISK），据此决定展示哪种存储管理界面。此接口轻量，建议前端页面初始化时优先调用。")
    public Result<StorageTypeInfoVO> getStorageType() {
        // Returns the service result unchanged. Unlike the other handlers, this one writes no log
        // line.
        StorageTypeInfoVO typeInfo = storageStatisticsService.getStorageTypeInfo();
        return Result.success(typeInfo);
    }

    @GetMapping("/overview")
    @Operation(summary = "存储统计总览",
               description = "获取存储服务的整体状态，包括：\n" +
                             "- 存储类型和可用性\n" +
                             "- 磁盘空间（总空间/已用/可用/使用率）\n" +
                             "- 归档文档总数和存储文件总大小\n" +
                             "- 操作计数（上传/下载/删除累计次数）\n" +
                             "- 磁盘分区信息列表")
    public Result<StorageOverviewVO> getOverview() {
        log.info("存储统计总览查询");
        StorageOverviewVO overview = storageStatisticsService.getOverview();
        return Result.success(overview);
    }

    @GetMapping("/disk")
    @Operation(summary = "磁盘空间信息",
               description = "获取存储目录所在磁盘分区的空间使用情况，包括：\n" +
                             "- 磁盘总空间/已用/可用/使用率\n" +
                             "- 各磁盘分区详细信息\n" +
                             "- LOCAL模式返回本地磁盘信息，MINIO模式返回空列表（需通过MinIO Admin API获取）")
    public Result<StorageOverviewVO> getDiskInfo() {
        log.info("磁盘空间信息查询");
        // The disk view reuses the overview value type, but a separate service method fills it.
        StorageOverviewVO diskInfo = storageStatisticsService.getDiskInfo();
        return Result.success(diskInfo);
    }

    @GetMapping("/by-type")
    @Operation(summary = "按文件类型统计",
               description = "统计每种文件类型的数量和总大小，数据来源于 files_type 表")
    public Result<List<FileTypeStatVO>> getStatsByFileType() {
        log.info("按文件类型统计查询");
        List<FileTypeStatVO> stats = storageStatisticsService.getStatsByFileType();
        return Result.success(stats);
    }

    @GetMapping("/trend")
    @Operation(summary = "存储趋势统计",
               description = "按月统计归档文档数量和新增存储大小，默认统计最近12个月。包含两个维度的趋势数据：\n" +
                             "- docCount: 每月归档文档数量（来自 files_index）\n" +
                             "- totalSize: 每月新增存储大小（来自 files_type）")
    public Result<List<ArchiveTrendVO>> getArchiveTrend(
            @Parameter(description = "统计最近几个月的数据，默认12") @RequestParam(value = "months", defaultValue = "12") int months) {
        // months comes from the query string and falls back to 12 when it is absent. A non-integer
        // value fails conversion to int before this method runs. How zero or negative values are
        // handled is up to the service.
        log.info("存储趋势统计查询: months={}", months);
        List<ArchiveTrendVO> trend = storageStatisticsService.getArchiveTrend(months);
        return Result.success(trend);
    }
}
