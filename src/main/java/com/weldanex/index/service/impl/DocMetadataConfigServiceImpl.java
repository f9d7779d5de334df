/*
 * Manages metadata field configurations stored through MyBatis-Plus and uses them to check and
 * normalize field values. Reads only see rows with status 1. Every write (create, update, delete)
 * clears the whole "metadataConfig" cache, so every cached read is rebuilt from the table on next
 * use: by key, by category, the active list and the category list. validateFieldValue and
 * formatFieldValue look up a field's config by key, then apply its required flag, JSON validation
 * rules, field type and data format. The shared extractNumber helper turns text like "RC-373" into
 * a parseable number for both the range checks and number formatting.
 */
package com.weldanex.index.service.impl;

import cn.hutool.core.collection.CollectionUtil;
import cn.hutool.core.text.CharSequenceUtil;
import cn.hutool.core.util.StrUtil;
import cn.hutool.json.JSONObject;
import cn.hutool.json.JSONUtil;

import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.baomidou.mybatisplus.core.toolkit.Wrappers;
import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;
import com.weldanex.index.entity.DocMetadataConfigEntity;
import com.weldanex.index.mapper.DocMetadataConfigMapper;
import com.weldanex.index.service.IDocMetadataConfigService;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.cache.annotation.CacheEvict;
import org.springframework.cache.annotation.Cacheable;
import org.springframework.stereotype.Service;

/**
 * 元数据配置服务实现类
 */
@Service
public class DocMetadataConfigServiceImpl extends ServiceImpl<DocMetadataConfigMapper, DocMetadataConfigEntity>
        implements IDocMetadataConfigService {

    private static final Logger log = LoggerFactory.getLogger(DocMetadataConfigServiceImpl.class);

    /**
     * Status is forced to 1 whatever the caller set, so a new config is at once visible to the
     * status-1 queries below. The returned id is the one save writes back into the entity.
     */
    @Override
    @CacheEvict(value = "metadataConfig", allEntries = true)
    public Long createConfig(DocMetadataConfigEntity config) {
        config.setCreateTime(LocalDateTime.now());
        config.setUpdateTime(LocalDateTime.now());
        config.setStatus(1); // 默认启用
        save(config);
        return config.getId();
    }

    /**
     * Only updateTime is refreshed here. The entity must carry its id for updateById, and the
     * result is true when a row was changed.
     */
    @Override
    @CacheEvict(value = "metadataConfig", allEntries = true)
    public boolean updateConfig(DocMetadataConfigEntity config) {
        config.setUpdateTime(LocalDateTime.now());
        return updateById(config);
    }

    /**
     * Returns the boolean result of removeById and, like the other writes, evicts every entry of
     * the cache, not only those tied to this config.
     */
    @Override
    @CacheEvict(value = "metadataConfig", allEntries = true)
    public boolean deleteConfig(Long configId) {
        return removeById(configId);
    }

    /**
     * Cached per key as "key:" plus fieldKey. LIMIT 1 keeps getOne to at most one row when several
     * enabled rows share a key, instead of failing on multiple results.
     */
    @Override
    @Cacheable(value = "metadataConfig", key = "'key:' + #fieldKey")
    public DocMetadataConfigEntity getConfigByKey(String fieldKey) {
        LambdaQueryWrapper<DocMetadataConfigEntity> wrapper = Wrappers.<DocMetadataConfigEntity>lambdaQuery()
                .eq(DocMetadataConfigEntity::getFieldKey, fieldKey)
                .eq(DocMetadataConfigEntity::getStatus, 1) // 只查询启用的配置
                .last("LIMIT 1");
        return getOne(wrapper);
    }

    /**
     * Returns the requested category's enabled fields plus the enabled "base" fields, ordered by
     * sort ascending. The or() is wrapped in and(...) so the status filter applies to both
     * branches: category "a" gives (category = 'a' OR category = 'base') AND status = 1.
     */
    @Override
    @Cacheable(value = "metadataConfig", key = "'category:' + #category")
    public List<DocMetadataConfigEntity> getConfigsByCategory(String category) {
        LambdaQueryWrapper<DocMetadataConfigEntity> wrapper = Wrappers.<DocMetadataConfigEntity>lambdaQuery()
                .and(w -> w.eq(DocMetadataConfigEntity::getCategory, category)
                        .or()
                        .eq(DocMetadataConfigEntity::getCategory, "base")) // 基础字段总是包含
                .eq(DocMetadataConfigEntity::getStatus, 1) // 只查询启用的配置
                .orderByAsc(DocMetadataConfigEntity::getSort);
        return list(wrapper);
    }

    /**
     * All enabled configs across every category, ordered by sort, cached under the fixed key
     * "active".
     */
    @Override
    @Cacheable(value = "metadataConfig", key = "'active'")
    public List<DocMetadataConfigEntity> getActiveConfigs() {
        LambdaQueryWrapper<DocMetadataConfigEntity> wrapper = Wrappers.<DocMetadataConfigEntity>lambdaQuery()
                .eq(DocMetadataConfigEntity::getStatus, 1) // 只查询启用的配置
                .orderByAsc(DocMetadataConfigEntity::getSort);
        return list(wrapper);
    }

    /**
     * Not cached: each call queries the enabled configs whose fieldKey is in the list and indexes
     * them by key. A null or empty list returns a new mutable map without touching the database,
     * which also avoids an empty IN clause.
     */
    @Override
    public Map<String, DocMetadataConfigEntity> getConfigsMapByKeys(List<String> fieldKeys) {
        if (CollectionUtil.isEmpty(fieldKeys)) {
            return new HashMap<>();
        }

        LambdaQueryWrapper<DocMetadataConfigEntity> wrapper = Wrappers.<DocMetadataConfigEntity>lambdaQuery()
                .in(DocMetadataConfigEntity::getFieldKey, fieldKeys)
                .eq(DocMetadataConfigEntity::getStatus, 1); // 只查询启用的配置

        List<DocMetadataConfigEntity> configs = list(wrapper);
        // Requested keys with no enabled row are simply absent from the map.
        return configs.stream()
                .collect(Collectors.toMap(
                        DocMetadataConfigEntity::getFieldKey,
                        config -> config,
                        (v1, v2) -> v1)); // 同一字段取第一个
    }

    /**
     * Checks run in order: the required flag (only the value 1 counts), then the JSON rules if
     * present. A blank value on a non-required field still reaches validateByRules whenever rules
     * exist.
     */
    @Override
    public boolean validateFieldValue(String fieldKey, String fieldValue) {
        DocMetadataConfigEntity config = getConfigByKey(fieldKey);
        if (config == null) {
            // 如果没有配置，默认通过验证
            return true;
        }

        // 必填项检查
        if (config.getRequired() != null && config.getRequired() == 1) {
            if (StrUtil.isBlank(fieldValue)) {
                log.warn("字段 {} 为必填项，但值为空", fieldKey);
                return false;
            }
        }

        // 规则验证
        if (StrUtil.isNotBlank(config.getValidationRules())) {
            return validateByRules(config, fieldValue);
        }

        return true;
    }

    /**
     * Blank input and configs without a dataFormat come back unchanged. fieldType is lower-cased
     * before the switch, so "Date" and "DATE" both format as dates. A null fieldType throws inside
     * the try and falls to the catch, which returns the original value.
     */
    @Override
    public String formatFieldValue(String fieldKey, String fieldValue) {
        if (StrUtil.isBlank(fieldValue)) {
            return fieldValue;
        }

        DocMetadataConfigEntity config = getConfigByKey(fieldKey);
        if (config == null || StrUtil.isBlank(config.getDataFormat())) {
            return fieldValue;
        }

        try {
            String fieldType = config.getFieldType();
            String format = config.getDataFormat();

            switch (fieldType.toLowerCase()) {
                case "date":
                    return formatDate(fieldValue, format);
                case "number":
                    // 先提取数字部分，再格式化
                    String numberValue = extractNumber(fieldValue);
                    // If formatNumber fails it returns the extracted digits rather than the
                    // caller's text, so "RC-373" with an unusable format comes back as "-373".
                    return formatNumber(numberValue, format);
                default:
                    return fieldValue;
            }
        } catch (Exception e) {
            log.error("格式化字段值失败, fieldKey: {}, fieldValue: {}, error: {}",
                    fieldKey, fieldValue, e.getMessage());
            return fieldValue;
        }
    }

    /**
     * Unlike formatFieldValue this needs no dataFormat. Any enabled config whose fieldType equals
     * "number" ignoring case yields extractNumber's result, so "100元" gives "100". Every other
     * case returns the input untouched.
     */
    @Override
    public String extractNumberFromValue(String fieldKey, String fieldValue) {
        if (StrUtil.isBlank(fieldValue)) {
            return fieldValue;
        }

        DocMetadataConfigEntity config = getConfigByKey(fieldKey);
        if (config == null) {
            // 如果没有配置，返回原值
            return fieldValue;
        }

        // 根据字段类型决定是否提取数字
        if (!"number".equalsIgnoreCase(config.getFieldType())) {
            // 非数字字段，返回原值
            return fieldValue;
        }

        // 数字字段，智能提取数字部分
        return extractNumber(fieldValue);
    }

    /**
     * 根据规则验证字段
     */
    private boolean validateByRules(DocMetadataConfigEntity config, String fieldValue) {
        try {
            // Rules are a JSON object with optional keys: pattern, min and max (used for number
            // fields), and minLength and maxLength (used for string fields). A pattern applies to
            // every field type and is checked first.
            JSONObject rules = JSONUtil.parseObj(config.getValidationRules());
            String fieldType = config.getFieldType();

            // 根据字段类型执行不同的验证
            if (rules.containsKey("pattern")) {
                String pattern = rules.getStr("pattern");
                // Pattern.matches needs the whole value to match, so the pattern [0-9]+ rejects
                // "a1".
                if (!Pattern.matches(pattern, fieldValue)) {
                    log.warn("字段 {} 值 {} 不匹配正则 {}", config.getFieldKey(), fieldValue, pattern);
                    return false;
                }
            }

            // 数字字段的最小值、最大值验证
            if ("number".equalsIgnoreCase(fieldType)) {
                try {
                    // 先提取数字部分，再进行验证
                    String extractedNumber = extractNumber(fieldValue);
                    // Extraction lets prefixed values pass the range checks: with min 0, "RC-373"
                    // becomes -373 and fails. A value with no digits comes back unchanged from
                    // extractNumber, then fails parseDouble and lands in the NumberFormatException
                    // branch.
                    double value = Double.parseDouble(extractedNumber);
                    if (rules.containsKey("min")) {
                        double min = rules.getDouble("min");
                        if (value < min) {
                            log.warn("字段 {} 值 {} 小于最小值 {}", config.getFieldKey(), value, min);
                            return false;
                        }
                    }
                    if (rules.containsKey("max")) {
                        double max = rules.getDouble("max");
                        if (value > max) {
                            log.warn("字段 {} 值 {} 大于最大值 {}", config.getFieldKey(), value, max);
                            return false;
                        }
                    }
                } catch (NumberFormatException e) {
                    log.warn("字段 {} 值 {} 不是有效的数字", config.getFieldKey(), fieldValue);
                    return false;
                }
            }

            // 字符串字段的长度验证
            if ("string".equalsIgnoreCase(fieldType)) {
                if (rules.containsKey("minLength")) {
                    int minLength = rules.getInt("minLength");
                    // Length is String.length(), counted in UTF-16 units, so a character outside
                    // the Basic Multilingual Plane counts as two.
                    if (fieldValue.length() < minLength) {
                        log.warn("字段 {} 长度 {} 小于最小长度 {}", config.getFieldKey(), fieldValue.length(), minLength);
                        return false;
                    }
                }
                if (rules.containsKey("maxLength")) {
                    int maxLength = rules.getInt("maxLength");
                    if (fieldValue.length() > maxLength) {
                        log.warn("字段 {} 长度 {} 大于最大长度 {}", config.getFieldKey(), fieldValue.length(), maxLength);
                        return false;
                    }
                }
            }

            return true;
        } catch (Exception e) {
            // Reached by anything else thrown above, such as malformed rule JSON, an invalid
            // regex, or a null value hitting Pattern.matches, parseDouble or length(). A null
            // value therefore gets this outcome rather than a rule failure.
            log.error("验证字段失败, fieldKey: {}, error: {}", config.getFieldKey(), e.getMessage());
            // 验证失败时，默认通过
            return true;
        }
    }

    /**
     * 格式化日期
     */
    private String formatDate(String dateValue, String format) {
        try {
            // The formatter is built first, so an invalid dataFormat throws before any parsing.
            // The input must be an ISO local date-time with a "T" separator and a time part, so a
            // date-only value fails and is returned unchanged.
            DateTimeFormatter formatter = DateTimeFormatter.ofPattern(format);
            // 假设输入是 ISO 格式
            LocalDateTime dateTime = LocalDateTime.parse(dateValue, DateTimeFormatter.ISO_LOCAL_DATE_TIME);
            return dateTime.format(formatter);
        } catch (Exception e) {
            log.debug("日期格式化失败，返回原值: {}", dateValue);
            return dateValue;
        }
    }

    /**
     * 格式化数字
     */
    private String formatNumber(String numberValue, String format) {
        try {
            double value = Double.parseDouble(numberValue);
            // format is a java.util.Formatter pattern applied to a double: "%.2f" turns "1234.5"
            // into "1234.50". An integer conversion such as "%d" throws, and the unformatted
            // number is returned.
            return String.format(format, value);
        } catch (Exception e) {
            log.debug("数字格式化失败，返回原值: {}", numberValue);
            return numberValue;
        }
    }

    /**
     * 从字符串中提取数字部分
     * 例如: "RC-373" -> "-373", "ABC123XYZ" -> "123", "100" -> "100"
     *
     * @param value 字符串
     * @return 提取的数字字符串，如果没有数字则返回原值
     */
    private String extractNumber(String value) {
        if (StrUtil.isBlank(value)) {
            return value;
        }

        // 使用正则表达式提取数字（包括整数和小数）
        // 支持: 100, 123.45, -50, RC-100, ABC123, 100元, 1,234.56 等
        Pattern pattern = Pattern.compile("-?[\\d,]+\\.?\\d*");
        Matcher matcher = pattern.matcher(value);

        if (matcher.find()) {
            String matched = matcher.group();
            // 处理千分位逗号（如 1,234 -> 1234）
            String cleaned = matched.replace(",", "");

            // 验证是否为有效数字
            try {
                // A match made only of commas, as in "a,,b", cleans to an empty string.
                // parseDouble rejects that, so the original value is returned.
                Double.parseDouble(cleaned);
                log.debug("从 '{}' 中提取数字: {}", value, cleaned);
                return cleaned;
            } catch (NumberFormatException e) {
                log.debug("提取的字符串 '{}' 不是有效数字，返回原值", matched);
            }
        }

        log.debug("未能从 '{}' 中提取数字，返回原值", value);
        return value;
    }

    @Override
    @Cacheable(value = "metadataConfig", key = "'categories'")
    public List<String> getAllCategories() {
        // 查询所有有效的分类（status=1），按字段分组查询所有不重复的 category 值
        LambdaQueryWrapper<DocMetadataConfigEntity> wrapper = Wrappers.<DocMetadataConfigEntity>lambdaQuery()
                .eq(DocMetadataConfigEntity::getStatus, 1) // 只查询启用的配置
                .select(DocMetadataConfigEntity::getCategory) // 只查询 category 字段
                .groupBy(DocMetadataConfigEntity::getCategory);

        List<DocMetadataConfigEntity> list = list(wrapper);

        // groupBy already gives one row per category. The stream then drops null or blank
        // categories and sorts the rest in natural String order. The result stays cached under
        // "categories" until any write evicts the cache.
        return list.stream()
                .map(DocMetadataConfigEntity::getCategory)
                .filter(CharSequenceUtil::isNotBlank)
                .distinct()
                .sorted()
                .collect(Collectors.toList());
    }
}
