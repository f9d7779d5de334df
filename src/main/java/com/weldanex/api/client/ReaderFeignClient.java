package com.weldanex.api.client;

import com.weldanex.api.dto.TicketCreateRequest;
import com.weldanex.api.dto.TicketVO;
import com.weldanex.common.result.Result;

import org.springframework.cloud.openfeign.FeignClient;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;

/**
 * 阅读服务 Feign 客户端（med-reader）
 */
@FeignClient(name = "med-reader", contextId = "readerFeignClient", path = "/reader")
public interface ReaderFeignClient {

    /**
     * 创建文档访问票据
     *
     * @param request 票据创建请求
     * @return 票据
     */
    @PostMapping("/create-ticket")
    Result<TicketVO> createTicket(@RequestBody TicketCreateRequest request);
}
