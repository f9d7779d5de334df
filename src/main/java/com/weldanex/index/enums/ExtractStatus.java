/*
 * Four progress states for text extraction, kept apart from DocStatus, each with a code equal to
 * its constant name. No transition rules or code lookup are defined here.
 */
package com.weldanex.index.enums;

/**
 * 文档文本提取进度状态，独立于整体文档状态 {@link DocStatus}。
 */
public enum ExtractStatus {

    /** 待提取 */
    PENDING("PENDING", "待提取"),

    /** 提取中 */
    EXTRACTING("EXTRACTING", "提取中"),

    /** 提取完成 */
    DONE("DONE", "提取完成"),

    /** 提取失败 */
    FAILED("FAILED", "提取失败");

    private final String code;
    private final String label;

    ExtractStatus(String code, String label) {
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
