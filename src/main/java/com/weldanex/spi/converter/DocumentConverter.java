package com.weldanex.spi.converter;

/**
 * 文档格式转换SPI: 将源文件转换为OFD。
 */
public interface DocumentConverter {

    /**
     * 转换为OFD。
     *
     * @param sourceData   源文件字节
     * @param sourceFormat 源文件格式(如 PDF、JPG、PNG、OFD, 不区分大小写)
     * @return OFD文件字节
     * @throws com.weldanex.common.result.BizException 格式不支持或转换失败(DOC_CONVERT_FAILED)
     */
    byte[] convertToOfd(byte[] sourceData, String sourceFormat);
}
