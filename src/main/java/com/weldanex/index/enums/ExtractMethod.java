/*
 * Names how a document's text was obtained: native OFD extraction, PDF parsing, AI OCR, manual
 * entry or a mix. Each constant has a code equal to its name and a label, and no code-to-constant
 * lookup is defined.
 */
package com.weldanex.index.enums;

/**
 * 文档文本提取方式。
 */
public enum ExtractMethod {

    /** OFD 原生提取 */
    OFD_EXTRACTOR("OFD_EXTRACTOR", "OFD原生提取"),

    /** PDF 解析提取 */
    PDF_PARSER("PDF_PARSER", "PDF解析提取"),

    /** AI OCR 扫描识别提取 */
    OCR_AI("OCR_AI", "AI OCR识别"),

    /** 人工录入 */
    MANUAL("MANUAL", "人工录入"),

    /** 混合提取 */
    HYBRID("HYBRID", "混合提取");

    private final String code;
    private final String label;

    ExtractMethod(String code, String label) {
        this.code = code;
        this.label = label;
    }

    public String getCode() {
        return code;
    }

    public String getLabel() {
        return label;
    }
}
