package com.weldanex.index;

import org.mybatis.spring.annotation.MapperScan;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.cloud.client.discovery.EnableDiscoveryClient;
import org.springframework.cloud.openfeign.EnableFeignClients;

/**
 * 档案索引服务启动类
 *
 * 扫描包包含 com.weldanex.api，并注册 com.weldanex.api.client 下的 FeignClient
 */
@SpringBootApplication(scanBasePackages = {"com.weldanex.index", "com.weldanex.api"})
@EnableDiscoveryClient
@EnableFeignClients(basePackages = "com.weldanex.api.client")
@MapperScan("com.weldanex.index.mapper")
public class MedIndexApplication {

    // Starts the service. Component scanning also covers com.weldanex.api, so beans declared there load
    // alongside this module's own.
    public static void main(String[] args) {
        SpringApplication.run(MedIndexApplication.class, args);
    }
}
