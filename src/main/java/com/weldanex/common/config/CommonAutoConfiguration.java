/*
 * Registers shared web and messaging beans for every service using this library. These are the
 * exception-to-Result translator, the filter that fills UserContextHolder from gateway headers for
 * each request, and a JSON converter for message bodies. The converter uses the application's
 * ObjectMapper and restricts header-driven typing to the event package.
 */
package com.weldanex.common.config;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.weldanex.common.context.UserContextFilter;
import com.weldanex.common.result.GlobalExceptionHandler;

import org.springframework.amqp.support.converter.DefaultJackson2JavaTypeMapper;
import org.springframework.amqp.support.converter.Jackson2JsonMessageConverter;
import org.springframework.boot.autoconfigure.AutoConfiguration;
import org.springframework.boot.web.servlet.FilterRegistrationBean;
import org.springframework.context.annotation.Bean;
import org.springframework.core.Ordered;

/**
 * 公共库自动配置：全局异常处理、用户上下文过滤器、RabbitMQ JSON 消息转换器。
 * <p>
 * 操作日志切面 {@code OperLogAspect} 不在此注册，由使用方显式声明。
 */
@AutoConfiguration
public class CommonAutoConfiguration {

    /** 用户上下文过滤器的顺序：在字符编码过滤器之后、其他业务过滤器之前 */
    private static final int USER_CONTEXT_FILTER_ORDER = Ordered.HIGHEST_PRECEDENCE + 100;

    /** 事件类所在包，允许按消息头 __TypeId__ 反序列化 */
    private static final String EVENT_PACKAGE = "com.weldanex.common.mq.event";

    @Bean
    public GlobalExceptionHandler globalExceptionHandler() {
        return new GlobalExceptionHandler();
    }

    @Bean
    public FilterRegistrationBean<UserContextFilter> userContextFilter() {
        // The filter is created here rather than as a separate bean and is mapped to every path.
        // Its order, Integer.MIN_VALUE + 100, runs it early, so later filters and controllers can
        // read the context.
        FilterRegistrationBean<UserContextFilter> registration = new FilterRegistrationBean<>(new UserContextFilter());
        registration.setName("userContextFilter");
        registration.addUrlPatterns("/*");
        registration.setOrder(USER_CONTEXT_FILTER_ORDER);
        return registration;
    }

    /**
     * JSON 消息转换器，RabbitTemplate 与 @RabbitListener 容器由 Spring Boot 自动使用。
     * 监听方法的参数类型优先于消息头中的类型信息。
     */
    @Bean
    public Jackson2JsonMessageConverter jackson2JsonMessageConverter(ObjectMapper objectMapper) {
        // Reusing the injected ObjectMapper keeps message JSON under the same Jackson settings as
        // the application.
        Jackson2JsonMessageConverter converter = new Jackson2JsonMessageConverter(objectMapper);
        DefaultJackson2JavaTypeMapper typeMapper = new DefaultJackson2JavaTypeMapper();
        // Only classes in the event package may be created from the __TypeId__ header, and type
        // IDs outside it are refused by the type mapper.
        typeMapper.setTrustedPackages(EVENT_PACKAGE);
        converter.setJavaTypeMapper(typeMapper);
        converter.setAlwaysConvertToInferredType(true);
        return converter;
    }
}
