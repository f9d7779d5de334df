package com.weldanex.index.enums;

/**
 * 文档转换类型枚举
 */
public enum ConvertTypeEnums {

    /**
     * 原始文件上传
     */
    ORIGINAL_UPLOAD("ORIGINAL_UPLOAD", "原始上传"),

    /**
     * PDF 转 JPG 图片页面
     */
    PDF_TO_JPG("PDF_TO_JPG", "PDF转JPG"),

    /**
     * PDF 转 PNG 图片页面
     */
    PDF_TO_PNG("PDF_TO_PNG", "PDF转PNG"),

    /**
     * DICOM 影像数据转 PNG
     */
    DICOM_TO_PNG("DICOM_TO_PNG", "DICOM影像转PNG"),

    /**
     * 生成缩略图
     */
    GENERATE_THUMBNAIL("GENERATE_THUMBNAIL", "生成缩略图"),

    /**
     * 提取页面文本
     */
    EXTRACT_PAGE("EXTRACT_PAGE", "提取页面文本"),

    /**
     * 执行 OCR 光学字符识别
     */
    OCR_EXTRACT("OCR_EXTRACT", "OCR文字识别"),

    /**
     * 转化向量索引
     */
    VECTORIZE("VECTORIZE", "向量化嵌入"),

    /**
     * 加密处理
     */
    ENCRYPT("ENCRYPT", "加密处理");

    /**
     * Every code equals its constant name; desc is only a display label.
     */
    private final String code;
    private final String desc;

    ConvertTypeEnums(String code, String desc) {
        this.code = code;
        this.desc = desc;
    }

    public String getCode() {
        return code;
    }

    public String getDesc() {
        return desc;
    }
}
