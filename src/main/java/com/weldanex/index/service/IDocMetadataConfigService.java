package com.weldanex.index.service;

import com.baomidou.mybatisplus.extension.service.IService;
import com.weldanex.index.entity.DocMetadataConfigEntity;

import java.util.List;
import java.util.Map;

/**
 * 文档元数据配置服务接口。
 * 提供配置项的增删改查、字段值校验与格式化以及按分类查询等核心能力。
 */
public interface IDocMetadataConfigService extends IService<DocMetadataConfigEntity> {

    // ===== 基础CRUD操作 =====

    /**
     * 创建配置项。
     * @param config 配置项实体
     * @return 创建的配置项ID
     */
    Long createConfig(DocMetadataConfigEntity config);

    /**
     * 更新配置项。
     * @param config 配置项实体
     * @return 是否更新成功
     */
    boolean updateConfig(DocMetadataConfigEntity config);

    /**
     * 删除配置项。
     * @param id 配置项ID
     * @return 是否删除成功
     */
    boolean deleteConfig(Long id);

    // ===== 业务扩展操作 =====

    /**
     * 根据配置键查询配置项。
     * @param configKey 配置键
     * @return 配置项实体
     */
    DocMetadataConfigEntity getConfigByKey(String configKey);

    /**
     * 根据分类查询激活的配置项列表。
     * @param category 分类名称
     * @return 配置项列表
     */
    List<DocMetadataConfigEntity> getConfigsByCategory(String category);

    /**
     * 查询所有激活的配置项列表。
     * @return 所有激活的配置项
     */
    List<DocMetadataConfigEntity> getActiveConfigs();

    /**
     * 批量获取配置项信息。
     * @param configKeys 配置键列表
     * @return Map<configKey, DocMetadataConfigEntity>
     */
    Map<String, DocMetadataConfigEntity> getConfigsMapByKeys(List<String> configKeys);

    /**
     * 验证字段值是否符合验证模式。
     * @param configKey 配置键
     * @param value 待验证值
     * @return 验证结果 true-通过 false-不通过
     */
    boolean validateFieldValue(String configKey, String value);

    /**
     * 格式化字段值（自动转换为标准格式）。
     * @param configKey 配置键
     * @param value 原始值
     * @return 格式化后的值
     */
    String formatFieldValue(String configKey, String value);

    /**
     * 从字段值中提取数字（用于提取数值型字段）。
     * @param configKey 配置键
     * @param value 原始值
     * @return 提取的数值
     */
    String extractNumberFromValue(String configKey, String value);

    /**
     * 获取所有分类列表。
     * @return 分类名称列表
     */
    List<String> getAllCategories();
}
