package com.weldanex.api.client;

import com.weldanex.api.dto.ConfigVO;
import com.weldanex.api.dto.UserContextDTO;
import com.weldanex.common.result.Result;

import java.util.List;

import org.springframework.cloud.openfeign.FeignClient;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestParam;

/**
 * 认证服务 Feign 客户端（med-auth）
 */
@FeignClient(name = "med-auth", contextId = "authFeignClient", path = "/auth")
public interface AuthFeignClient {

    /**
     * 查询用户上下文（部门等信息），用于权限校验
     *
     * @param userId 用户ID
     * @return 用户上下文
     */
    @GetMapping("/get-user-context")
    Result<UserContextDTO> getUserContext(@RequestParam("userId") String userId);

    /**
     * 按配置域查询系统配置
     *
     * @param domain 配置域，如 watermark
     * @return 配置项列表
     */
    @GetMapping("/get-config-list-by-domain")
    Result<List<ConfigVO>> getConfigListByDomain(@RequestParam("domain") String domain);
}
