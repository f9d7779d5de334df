/*
 * Exposes create, update, delete and read endpoints for metadata field configurations, each
 * delegating to the metadata config service. Every handler wraps its single service call in the
 * same try/catch, so an exception becomes an error Result with code 500 and the message appended
 * instead of propagating. The searchable listing is the only endpoint with logic of its own. It
 * picks a source list by whether a category was given, then keeps only the entries flagged as
 * searchable.
 */
package com.weldanex.index.controller;

import com.weldanex.common.result.Result;
import com.weldanex.index.entity.DocMetadataConfigEntity;
import com.weldanex.index.service.IDocMetadataConfigService;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.tags.Tag;

import jakarta.validation.Valid;

import java.util.List;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/document/metadata/config")
@Tag(name = "元数据配置管理", description = "元数据配置管理API（系统级）")
public class MetadataConfigController {

    private static final Logger log = LoggerFactory.getLogger(MetadataConfigController.class);

    /**
     * Uses field injection, so the service is set by the container after construction rather than
     * through a constructor.
     */
    @Autowired
    private IDocMetadataConfigService metadataConfigService;

    /**
     * 创建配置
     */
    @PostMapping("/create")
    @Operation(summary = "创建元数据配置")
    public Result<Long> createConfig(@Valid @RequestBody DocMetadataConfigEntity config) {
        try {
            Long configId = metadataConfigService.createConfig(config);
            // Returns the id the service assigns to the new configuration.
            return Result.success(configId);
        } catch (Exception e) {
            log.error("创建元数据配置失败: {}", e.getMessage(), e);
            return Result.error(500, "创建元数据配置失败: " + e.getMessage());
        }
    }

    /**
     * 更新配置
     */
    @PutMapping("/update")
    @Operation(summary = "更新元数据配置")
    public Result<Boolean> updateConfig(@Valid @RequestBody DocMetadataConfigEntity config) {
        try {
            boolean result = metadataConfigService.updateConfig(config);
            // The boolean comes straight from the service, and a false outcome is still wrapped as
            // success, so callers must inspect the data and not just the result code.
            return Result.success(result);
        } catch (Exception e) {
            log.error("更新元数据配置失败: {}", e.getMessage(), e);
            return Result.error(500, "更新元数据配置失败: " + e.getMessage());
        }
    }

    /**
     * 删除配置
     */
    @DeleteMapping("/delete/{configId}")
    @Operation(summary = "删除元数据配置")
    public Result<Boolean> deleteConfig(@PathVariable Long configId) {
        try {
            boolean result = metadataConfigService.deleteConfig(configId);
            // Whatever boolean the service reports is returned as success data; only an exception
            // produces the error result.
            return Result.success(result);
        } catch (Exception e) {
            log.error("删除元数据配置失败: {}", e.getMessage(), e);
            return Result.error(500, "删除元数据配置失败: " + e.getMessage());
        }
    }

    /**
     * 根据字段键名获取配置
     */
    @GetMapping("/get/{fieldKey}")
    @Operation(summary = "根据字段键名获取配置")
    public Result<DocMetadataConfigEntity> getConfigByKey(@PathVariable String fieldKey) {
        try {
            // Whatever the service returns for the key, including null, is wrapped as success;
            // there is no not-found branch here.
            DocMetadataConfigEntity config = metadataConfigService.getConfigByKey(fieldKey);
            return Result.success(config);
        } catch (Exception e) {
            log.error("获取元数据配置失败: {}", e.getMessage(), e);
            return Result.error(500, "获取元数据配置失败: " + e.getMessage());
        }
    }

    /**
     * 获取指定分类的配置列表
     */
    @GetMapping("/list/category/{category}")
    @Operation(summary = "获取指定分类的配置列表")
    public Result<List<DocMetadataConfigEntity>> getConfigsByCategory(@PathVariable String category) {
        try {
            // The category path segment is passed through unchanged, with no normalization.
            List<DocMetadataConfigEntity> configs = metadataConfigService.getConfigsByCategory(category);
            return Result.success(configs);
        } catch (Exception e) {
            log.error("获取配置列表失败: {}", e.getMessage(), e);
            return Result.error(500, "获取配置列表失败: " + e.getMessage());
        }
    }

    /**
     * 获取所有启用的配置
     */
    @GetMapping("/list/active")
    @Operation(summary = "获取所有启用的配置")
    public Result<List<DocMetadataConfigEntity>> getActiveConfigs() {
        try {
            // Selecting the enabled entries is left to the service; this handler adds only error
            // wrapping.
            List<DocMetadataConfigEntity> configs = metadataConfigService.getActiveConfigs();
            return Result.success(configs);
        } catch (Exception e) {
            log.error("获取配置列表失败: {}", e.getMessage(), e);
            return Result.error(500, "获取配置列表失败: " + e.getMessage());
        }
    }

    /**
     * 获取所有可检索字段配置
     */
    @GetMapping("/list/searchable")
    @Operation(summary = "获取所有可检索的字段配置（用于前端构建搜索表单）")
    public Result<List<DocMetadataConfigEntity>> getSearchableConfigs(
            @RequestParam(required = false) String category) {
        try {
            // Any non-null category selects that category's list, and only an absent parameter
            // falls back to all active configs.
            List<DocMetadataConfigEntity> configs = category != null
                    ? metadataConfigService.getConfigsByCategory(category)
                    : metadataConfigService.getActiveConfigs();

            // 过滤出可检索的字段
            List<DocMetadataConfigEntity> searchableConfigs = configs.stream()
                    .filter(config -> config.getSearchable() != null && config.getSearchable() == 1)
                    .collect(Collectors.toList());

            return Result.success(searchableConfigs);
        } catch (Exception e) {
            log.error("获取可检索字段配置失败: {}", e.getMessage(), e);
            return Result.error(500, "获取可检索字段配置失败: " + e.getMessage());
        }
    }

    /**
     * 获取所有已启用的分类列表
     */
    @GetMapping("/categories")
    @Operation(summary = "获取所有已启用的分类列表")
    public Result<List<String>> getAllCategories() {
        try {
            // The category list is assembled by the service; an exception there gives the same 500
            // error result as in every other handler.
            List<String> categories = metadataConfigService.getAllCategories();
            return Result.success(categories);
        } catch (Exception e) {
            log.error("获取分类列表失败: {}", e.getMessage(), e);
            return Result.error(500, "获取分类列表失败: " + e.getMessage());
        }
    }
}
