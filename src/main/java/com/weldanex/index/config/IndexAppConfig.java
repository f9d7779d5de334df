/*
 * Registers the index service's shared infrastructure beans. These are the MyBatis-Plus pagination
 * plugin for PostgreSQL, a fill handler that stamps timestamps on insert and update, and three
 * named bounded thread pools. A RestTemplate with fixed timeouts serves outgoing HTTP. The pools
 * all come from one builder, so they share rejection, keep-alive and shutdown behaviour and differ
 * only in name prefix and size.
 */
package com.weldanex.index.config;

import com.baomidou.mybatisplus.annotation.DbType;
import com.baomidou.mybatisplus.core.handlers.MetaObjectHandler;
import com.baomidou.mybatisplus.extension.plugins.MybatisPlusInterceptor;
import com.baomidou.mybatisplus.extension.plugins.inner.PaginationInnerInterceptor;

import java.time.Duration;
import java.time.LocalDateTime;
import java.util.concurrent.ThreadPoolExecutor;

import org.apache.ibatis.reflection.MetaObject;
import org.springframework.boot.web.client.RestTemplateBuilder;
import org.springframework.cache.annotation.EnableCaching;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.scheduling.annotation.EnableAsync;
import org.springframework.scheduling.annotation.EnableScheduling;
import org.springframework.scheduling.concurrent.ThreadPoolTaskExecutor;
import org.springframework.web.client.RestTemplate;

/**
 * 索引服务基础配置：异步、定时任务、缓存、MyBatis-Plus 分页与自动填充、线程池、RestTemplate。
 */
@Configuration(proxyBeanMethods = false)
@EnableAsync
@EnableScheduling
@EnableCaching
public class IndexAppConfig {

    /**
     * These are entity property names, not column names, so any entity that wants automatic
     * timestamps must use exactly these field names.
     */
    private static final String CREATE_TIME = "createTime";
    private static final String UPDATE_TIME = "updateTime";

    // ==================== MyBatis-Plus ====================

    /** 分页插件（PostgreSQL） */
    @Bean
    public MybatisPlusInterceptor mybatisPlusInterceptor() {
        MybatisPlusInterceptor interceptor = new MybatisPlusInterceptor();
        // The PostgreSQL dialect makes paged queries use LIMIT/OFFSET syntax and a matching count
        // query.
        interceptor.addInnerInterceptor(new PaginationInnerInterceptor(DbType.POSTGRE_SQL));
        return interceptor;
    }

    /**
     * 自动填充：插入时填充 createTime / updateTime，更新时填充 updateTime。
     * 仅填充标注了相应 FieldFill、类型匹配且当前为 null 的 LocalDateTime 字段。
     */
    @Bean
    public MetaObjectHandler metaObjectHandler() {
        return new MetaObjectHandler() {
            @Override
            public void insertFill(MetaObject metaObject) {
                // One timestamp is taken and used for both fields, so a freshly inserted row has
                // createTime equal to updateTime.
                LocalDateTime now = LocalDateTime.now();
                strictInsertFill(metaObject, CREATE_TIME, LocalDateTime.class, now);
                strictInsertFill(metaObject, UPDATE_TIME, LocalDateTime.class, now);
            }

            @Override
            public void updateFill(MetaObject metaObject) {
                // Only updateTime is refilled on update, so createTime keeps its insert-time
                // value.
                strictUpdateFill(metaObject, UPDATE_TIME, LocalDateTime.class, LocalDateTime.now());
            }
        };
    }

    // ==================== 线程池 ====================

    /** 默认 @Async 线程池 */
    @Bean(name = {"taskExecutor", "applicationTaskExecutor"})
    public ThreadPoolTaskExecutor taskExecutor() {
        // Both bean names resolve to this one pool, so a lookup by either name gets the same
        // executor.
        return buildExecutor("async-", 4, 8, 500);
    }

    /** 索引变更通知线程池 */
    @Bean(name = "indexNotifyExecutor")
    public ThreadPoolTaskExecutor indexNotifyExecutor() {
        // Two core threads, up to four, with room for 200 queued notification tasks.
        return buildExecutor("index-notify-", 2, 4, 200);
    }

    /** OFD 内容提取线程池 */
    @Bean(name = "ofdExtractExecutor")
    public ThreadPoolTaskExecutor ofdExtractExecutor() {
        // This is the smallest queue of the three, 100 tasks, so extraction bursts reach
        // caller-runs sooner than the other pools.
        return buildExecutor("ofd-extract-", 2, 4, 100);
    }

    /**
     * Threads grow past the core size only once the queue is full. For the async pool (4, 8, 500),
     * 4 tasks run, the next 500 wait, then up to 4 more threads start. A task arriving with 508
     * already accepted runs on the submitting thread.
     */
    private static ThreadPoolTaskExecutor buildExecutor(String threadNamePrefix, int coreSize, int maxSize,
                                                        int queueCapacity) {
        ThreadPoolTaskExecutor executor = new ThreadPoolTaskExecutor();
        executor.setThreadNamePrefix(threadNamePrefix);
        executor.setCorePoolSize(coreSize);
        executor.setMaxPoolSize(maxSize);
        executor.setQueueCapacity(queueCapacity);
        // Threads above the core size end after 60 idle seconds; core threads stay.
        executor.setKeepAliveSeconds(60);
        // 队列满时由调用线程执行，避免任务丢失
        executor.setRejectedExecutionHandler(new ThreadPoolExecutor.CallerRunsPolicy());
        // On shutdown the pool lets running and queued tasks finish, but waits at most 30 seconds
        // before giving up.
        executor.setWaitForTasksToCompleteOnShutdown(true);
        executor.setAwaitTerminationSeconds(30);
        return executor;
    }

    // ==================== HTTP ====================

    /** 访问 Elasticsearch 等 HTTP 服务 */
    @Bean
    public RestTemplate restTemplate(RestTemplateBuilder builder) {
        // A connect attempt fails after 5 seconds and a read after 30; Spring reports either as a
        // ResourceAccessException to the caller.
        return builder
                .connectTimeout(Duration.ofSeconds(5))
                .readTimeout(Duration.ofSeconds(30))
                .build();
    }
}
