/*
 * Three origins of a personal library document, each with a code equal to its name and a label,
 * plus a strict lookup from code.
 */
package com.weldanex.index.enums;

/**
 * 个人文档来源类型枚举
 *
 * <ul>
 *   <li>HOSPITAL_COPY — 院内病历副本</li>
 *   <li>UPLOAD — 本地上传</li>
 *   <li>OPERATION_RESULT — 操作结果入馆</li>
 * </ul>
 */
public enum PersonalDocSourceType {

    HOSPITAL_COPY("HOSPITAL_COPY", "院内病历副本"),
    UPLOAD("UPLOAD", "本地上传"),
    OPERATION_RESULT("OPERATION_RESULT", "操作结果入馆");

    private final String code;
    private final String label;

    PersonalDocSourceType(final String code, final String label) {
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
     * Looks for an exact, case-sensitive match over values(). Null, or an unmatched code such as
     * "upload", throws IllegalArgumentException instead of falling back, unlike the lenient
     * lookups in DocCategory and FileState.
     */
    public static PersonalDocSourceType fromCode(String code) {
        if (code == null) {
            throw new IllegalArgumentException("PersonalDocSourceType code 不能为空");
        }
        for (PersonalDocSourceType type : values()) {
            if (type.code.equals(code)) {
                return type;
            }
        }
        throw new IllegalArgumentException("未知的 PersonalDocSourceType 编码: " + code);
    }
}
