/*
 * Registers OfdrwDocumentConverter as the DocumentConverter only when the application context has
 * no such bean, so an application that declares its own converter replaces the default.
 */
package com.weldanex.spi.converter;

import org.springframework.boot.autoconfigure.AutoConfiguration;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.context.annotation.Bean;

/**
 * 文档转换SPI自动配置: 默认使用 ofdrw-converter 实现。
 */
@AutoConfiguration
public class DocumentConverterAutoConfiguration {

    @Bean
    @ConditionalOnMissingBean(DocumentConverter.class)
    public DocumentConverter documentConverter() {
        return new OfdrwDocumentConverter();
    }
}
