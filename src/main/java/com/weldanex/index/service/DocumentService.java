package com.weldanex.index.service;

import com.weldanex.api.dto.DocumentDTO;
import com.weldanex.api.dto.SourceDataDTO;
import com.weldanex.index.dto.DocumentResultVO;

/**
 * <p>
 * 文书文档服务接口。
 * 提供文档处理、OFD 格式转换、归档等业务能力。
 * </p>
 */
public interface DocumentService {

    /**
     * 统一文档处理入口。
     *
     * @param docRequest 文档请求 DTO
     * @return 文档处理结果
     */
    DocumentResultVO processDocument(DocumentDTO docRequest);

    /**
     * 将已有文档转换为 OFD 格式。
     *
     * @param docBytes       文档字节流
     * @param originalFormat 原始格式
     * @return OFD 格式的字节数组
     */
    byte[] convertToOfd(byte[] docBytes, String originalFormat);

    /**
     * 处理并归档源系统业务数据。
     *
     * @param sourceData 源系统业务数据
     * @return 档案标识
     */
    String processAndArchive(SourceDataDTO sourceData);
}
