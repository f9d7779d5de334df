/*
 * Registers local-disk storage and its monitor as default beans, each of which an application can
 * replace with its own bean. The storage root comes from storage.local.base-path and falls back to
 * the med-index-storage folder under java.io.tmpdir.
 */
package com.weldanex.storage.config;

import com.weldanex.storage.core.StorageMonitorService;
import com.weldanex.storage.core.StorageService;
import com.weldanex.storage.local.LocalStorageMonitorService;
import com.weldanex.storage.local.LocalStorageService;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.autoconfigure.AutoConfiguration;
import org.springframework.boot.autoconfigure.condition.ConditionalOnBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.context.annotation.Bean;

/**
 * 存储模块自动配置: 本地磁盘存储(storage.local.base-path)及其监控。
 */
@AutoConfiguration
public class StorageAutoConfiguration {

    /**
     * Skipped when any StorageService bean already exists.
     */
    @Bean
    @ConditionalOnMissingBean(StorageService.class)
    public LocalStorageService storageService(
            @Value("${storage.local.base-path:${java.io.tmpdir}/med-index-storage}") String basePath) {
        return new LocalStorageService(basePath);
    }

    /**
     * The monitor needs the local implementation itself, so with a custom StorageService this bean
     * is not created.
     */
    @Bean
    @ConditionalOnBean(LocalStorageService.class)
    @ConditionalOnMissingBean(StorageMonitorService.class)
    public LocalStorageMonitorService storageMonitorService(LocalStorageService storageService) {
        return new LocalStorageMonitorService(storageService);
    }
}
