/*
 * Names the encryption choices for stored documents, each with a code, a label and a compliance
 * level.
 */
package com.weldanex.index.enums;

/**
 * 医疗文档加密类型枚举。
 */
public enum EncryptType {

    /** 不加密 */
    NONE("NONE", "不加密", 0),

    /** 国密 SM4 加密 */
    SM4("SM4", "国密SM4加密", 2),

    /** AES-256 加密 */
    AES256("AES256", "AES-256加密", 2);

    private final String code;
    private final String label;
    /** 合规等级：0=无加密要求 */
    private final int complianceLevel;

    EncryptType(String code, String label, int complianceLevel) {
        this.code = code;
        this.label = label;
        this.complianceLevel = complianceLevel;
    }

    public String getCode() {
        return code;
    }

    public String getLabel() {
        return label;
    }

    /**
     * Both cipher types return 2 and NONE returns 0, so this value cannot tell SM4 from AES256;
     * only the constant itself can.
     */
    public int getComplianceLevel() {
        return complianceLevel;
    }
}
