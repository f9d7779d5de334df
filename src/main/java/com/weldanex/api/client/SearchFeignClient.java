package com.weldanex.api.client;

import com.weldanex.common.result.Result;

import java.util.Map;

import org.springframework.cloud.openfeign.FeignClient;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestParam;

/**
 * 检索服务 Feign 客户端（med-search）
 */
@FeignClient(name = "med-search", contextId = "searchFeignClient", path = "/search")
public interface SearchFeignClient {

    /**
     * 同步（新增或更新）检索文档
     *
     * @param docId 文档ID（索引ID）
     * @param data  检索文档内容
     * @return 处理结果
     */
    @PostMapping("/sync-document")
    Result<Void> syncDocument(@RequestParam("docId") String docId, @RequestBody Map<String, Object> data);

    /**
     * 删除检索文档
     *
     * @param docId 文档ID
     * @return 处理结果
     */
    @PostMapping("/delete-document")
    Result<Void> deleteDocument(@RequestParam("docId") String docId);
}
