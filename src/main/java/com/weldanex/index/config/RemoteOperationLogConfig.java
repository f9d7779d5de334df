/*
 * Wires operation-log auditing: OperLogAspect is built from a sink and an ObjectMapper, and the
 * sink forwards each record through a Feign client to a remote log service. proxyTargetClass=true
 * makes Spring build class-based proxies, so the aspect can advise beans that implement no
 * interface. With proxyBeanMethods=false the beans are linked through method parameters rather
 * than calls between bean methods.
 */
package com.weldanex.index.config;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.weldanex.api.client.OperationLogFeignClient;
import com.weldanex.api.dto.OperationLogMappers;
import com.weldanex.common.audit.OperLogAspect;
import com.weldanex.common.audit.OperationLogSink;
import com.weldanex.common.result.Result;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.EnableAspectJAutoProxy;

/**
 * 操作日志链路：注解切面采集后经 OperationLogSink 通过 Feign 远程写入。
 * <p>
 * 使用 common-audit 的 {@link OperLogAspect}。
 */
@Configuration(proxyBeanMethods = false)
@EnableAspectJAutoProxy(proxyTargetClass = true)
public class RemoteOperationLogConfig {

    private static final Logger log = LoggerFactory.getLogger(RemoteOperationLogConfig.class);

    @Bean
    public OperationLogSink operationLogSink(OperationLogFeignClient operationLogFeignClient) {
        // A failed remote write, whether a null result, an unsuccessful Result or a thrown
        // Exception, is only logged at warn level, so it does not propagate into the audited call.
        return record -> {
            try {
                Result<Void> r = operationLogFeignClient.saveOperationLog(OperationLogMappers.toDto(record));
                if (r == null || !r.isSuccess()) {
                    log.warn("远程写入操作日志失败: {}", r);
                }
            } catch (Exception e) {
                log.warn("远程写入操作日志异常: {}", e.toString());
            }
        };
    }

    @Bean
    public OperLogAspect operLogAspect(OperationLogSink operationLogSink, ObjectMapper objectMapper) {
        return new OperLogAspect(operationLogSink, objectMapper);
    }
}
