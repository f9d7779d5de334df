/*
 * Reports the health and space of local storage by checking the storage service's base directory
 * and the file system that holds it. getStorageStatus always fills in the type, the path and the
 * operation counts, and it adds space figures and a walk of every regular file only when the
 * directory exists and is writable. Any I/O or runtime failure during that work becomes an
 * unavailable status instead of an exception. getDiskSpaceInfo returns one entry, or an empty list
 * when the space query fails. Both methods use diskSpace, which finds the mount point and computes
 * the usage.
 */
package com.weldanex.storage.local;

import com.weldanex.storage.core.StorageMonitorService;
import com.weldanex.storage.dto.DiskSpaceDTO;
import com.weldanex.storage.dto.StorageStatusDTO;

import java.io.IOException;
import java.nio.file.FileStore;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Stream;

import lombok.extern.slf4j.Slf4j;

/**
 * 本地存储监控: 基础目录所在文件系统的空间, 以及基础目录下存储对象的数量与大小。
 */
@Slf4j
public class LocalStorageMonitorService implements StorageMonitorService {

    private final LocalStorageService storageService;

    public LocalStorageMonitorService(LocalStorageService storageService) {
        this.storageService = storageService;
    }

    @Override
    public StorageStatusDTO getStorageStatus() {
        Path basePath = storageService.getBasePath();
        StorageStatusDTO.StorageStatusDTOBuilder builder = StorageStatusDTO.builder()
                .storageType(LocalStorageService.STORAGE_TYPE)
                .basePath(basePath.toString())
                .uploadCount(storageService.getUploadCount())
                .downloadCount(storageService.getDownloadCount())
                .deleteCount(storageService.getDeleteCount());

        // An early return here leaves the space and file fields null instead of reporting zeros.
        if (!Files.isDirectory(basePath) || !Files.isWritable(basePath)) {
            return builder.available(false)
                    .statusMessage("本地存储目录不存在或不可写: " + basePath)
                    .build();
        }
        try {
            DiskSpaceDTO disk = diskSpace(basePath);
            long fileCount = 0;
            long fileSize = 0;
            try (Stream<Path> files = Files.walk(basePath)) {
                // The stream is cast to Iterable so that a for-each loop can call Files.size,
                // whose checked IOException a forEach lambda could not throw; the walk covers the
                // entire tree on each call.
                for (Path p : (Iterable<Path>) files.filter(Files::isRegularFile)::iterator) {
                    fileCount++;
                    fileSize += Files.size(p);
                }
            }
            return builder.available(true)
                    .statusMessage("本地存储正常")
                    .totalSpace(disk.getTotalSpace())
                    .usedSpace(disk.getUsedSpace())
                    .usableSpace(disk.getUsableSpace())
                    .usagePercent(disk.getUsagePercent())
                    .totalFileCount(fileCount)
                    .totalFileSize(fileSize)
                    .build();
        } catch (IOException | RuntimeException e) {
            // A file deleted during the walk also ends up here and turns the whole status
            // unavailable.
            log.warn("获取本地存储状态失败: basePath={}, error={}", basePath, e.getMessage());
            return builder.available(false)
                    .statusMessage("获取本地存储状态失败: " + e.getMessage())
                    .build();
        }
    }

    @Override
    public List<DiskSpaceDTO> getDiskSpaceInfo() {
        try {
            return List.of(diskSpace(storageService.getBasePath()));
        } catch (IOException e) {
            log.warn("获取磁盘空间失败: error={}", e.getMessage());
            // An empty list keeps the interface rule that the result is never null.
            return List.of();
        }
    }

    /** 基础目录所在文件系统的空间信息, 挂载点为与其同一 FileStore 的最上层目录 */
    private static DiskSpaceDTO diskSpace(Path path) throws IOException {
        FileStore store = Files.getFileStore(path);
        Path mount = path;
        Path parent = mount.getParent();
        // The walk climbs while the parent is on the same FileStore, so /data/storage on a /data
        // mount gives /data.
        while (parent != null && Files.getFileStore(parent).equals(store)) {
            mount = parent;
            parent = mount.getParent();
        }
        long total = store.getTotalSpace();
        // "Used" counts every allocated block, including space reserved from normal users, so
        // usable can be less than total minus used.
        long used = total - store.getUnallocatedSpace();
        long usable = store.getUsableSpace();
        // The percentage is rounded to two decimals: with total 3 and used 2, 2*10000/3 = 6666.67,
        // which rounds to 6667, giving 66.67; a total of 0 gives 0.0 instead of a division by
        // zero.
        double percent = total > 0 ? Math.round(used * 10000.0 / total) / 100.0 : 0.0;
        return DiskSpaceDTO.builder()
                .mountPath(mount.toString())
                .totalSpace(total)
                .usedSpace(used)
                .usableSpace(usable)
                .usagePercent(percent)
                .build();
    }
}
