/*
 * Maps free-form document type codes onto six query categories, so that a query condition can use
 * an enum instead of a raw string.
 */
package com.weldanex.index.enums;

/**
 * 文档分类枚举（查询条件维度）。
 *
 * <p>本枚举提供 文档类型码 → 枚举 映射，避免查询条件层面硬编码字符串。</p>
 */
public enum DocCategory {

    /** 临床文档 */
    CLINICAL("CLINICAL", "临床文档"),

    /** 检查报告文档：CT/MRI/X光/超声等 */
    REPORT("REPORT", "检查报告"),

    /** 药物处方 */
    PRESCRIPTION("PRESCRIPTION", "处方"),

    /** 出院小结 */
    DISCHARGE("DISCHARGE", "出院小结"),

    /** 影像检查报告 */
    RADIOLOGY("RADIOLOGY", "影像报告"),

    /** 其他通用文档 */
    GENERAL("GENERAL", "通用文档");

    private final String code;
    private final String label;

    DocCategory(String code, String label) {
        this.code = code;
        this.label = label;
    }

    public String getCode() {
        return code;
    }

    public String getLabel() {
        return label;
    }

    /**
     * 文档类型码 → 枚举。未知值回退 {@link #GENERAL}。
     */
    public static DocCategory fromDocType(String docType) {
        // A null type gives GENERAL instead of throwing.
        if (docType == null) {
            return GENERAL;
        }
        // Matching is case-insensitive, so "ct" and "CT" both give REPORT. Input is not trimmed,
        // so " CT" gives GENERAL. PACS goes to REPORT, and only the literal RADIOLOGY gives
        // RADIOLOGY.
        return switch (docType.toUpperCase()) {
            case "CLINICAL", "OUTPATIENT", "INPATIENT", "EMR" -> CLINICAL;
            case "REPORT", "CT", "MRI", "XRAY", "ULTRASOUND", "LIS", "PACS" -> REPORT;
            case "PRESCRIPTION", "RECIPE" -> PRESCRIPTION;
            case "DISCHARGE", "SUMMARY" -> DISCHARGE;
            case "RADIOLOGY" -> RADIOLOGY;
            default -> GENERAL;
        };
    }
}
