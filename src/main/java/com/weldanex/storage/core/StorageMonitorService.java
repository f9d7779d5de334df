package com.weldanex.storage.core;

import com.weldanex.storage.dto.DiskSpaceDTO;
import com.weldanex.storage.dto.StorageStatusDTO;

import java.util.List;

/**
 * 存储监控服务: 存储状态与磁盘空间。
 */
public interface StorageMonitorService {

    /** 存储服务状态(空间、对象统计、操作计数) */
    StorageStatusDTO getStorageStatus();

    /** 存储所在磁盘的空间信息, 不返回null */
    List<DiskSpaceDTO> getDiskSpaceInfo();
}
