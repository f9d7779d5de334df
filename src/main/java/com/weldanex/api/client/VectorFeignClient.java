package com.weldanex.api.client;

import com.weldanex.api.dto.DocVectorDTO;
import com.weldanex.common.result.Result;

import org.springframework.cloud.openfeign.FeignClient;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestParam;

/**
 * 向量服务 Feign 客户端（med-vector）
 */
@FeignClient(name = "med-vector", contextId = "vectorFeignClient", path = "/vector")
public interface VectorFeignClient {

    /**
     * 生成文档向量
     *
     * @param docId      文档ID
     * @param text       待向量化文本
     * @param vectorType 向量类型，如 CLINICAL
     * @return 向量
     */
    @PostMapping("/generate-vector")
    Result<DocVectorDTO> generateVector(@RequestParam("docId") String docId,
                                        @RequestParam("text") String text,
                                        @RequestParam("vectorType") String vectorType);
}
