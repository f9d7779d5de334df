/*
 * Maps gender codes "1", "2" and "9" to constants with Chinese labels.
 */
package com.weldanex.index.enums;

/**
 * 性别枚举
 */
public enum Gender {
    MALE("1", "男"),
    FEMALE("2", "女"),
    UNKNOWN("9", "未知");

    private final String code;
    private final String label;

    Gender(String code, String label) {
        this.code = code;
        this.label = label;
    }

    public String getCode() { return code; }
    public String getLabel() { return label; }

    public static Gender fromCode(String code) {
        if (code == null) return UNKNOWN;
        // Input is trimmed first, so " 2 " gives FEMALE; "9", an empty string and any other text
        // give UNKNOWN.
        return switch (code.trim()) {
            case "1" -> MALE;
            case "2" -> FEMALE;
            default -> UNKNOWN;
        };
    }
}
