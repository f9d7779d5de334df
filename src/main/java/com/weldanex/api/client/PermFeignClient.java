package com.weldanex.api.client;

import com.weldanex.api.dto.DocPermissionGrantDTO;
import com.weldanex.api.dto.PermEvaluateRequest;
import com.weldanex.api.dto.PermEvaluateVO;
import com.weldanex.common.result.Result;

import org.springframework.cloud.openfeign.FeignClient;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestParam;

/**
 * 权限服务 Feign 客户端（med-perm）
 */
@FeignClient(name = "med-perm", contextId = "permFeignClient", path = "/perm")
public interface PermFeignClient {

    /**
     * 评估用户对文档的操作权限
     *
     * @param request 评估请求
     * @return 评估结果
     */
    @PostMapping("/evaluate-permission")
    Result<PermEvaluateVO> evaluatePermission(@RequestBody PermEvaluateRequest request);

    /**
     * 评估匿名用户对文档的权限（是否存在通配/匿名授权）
     *
     * @param docId 文档ID
     * @return 评估结果
     */
    @GetMapping("/evaluate-anonymous-permission")
    Result<PermEvaluateVO> evaluateAnonymousPermission(@RequestParam("docId") String docId);

    /**
     * 授予文档权限
     *
     * @param grantDTO 授权信息
     * @return 处理结果
     */
    @PostMapping("/grant-permission")
    Result<Void> grantPermission(@RequestBody DocPermissionGrantDTO grantDTO);
}
