/*
 * Four visibility levels from creator-only to everyone, each with a code, a short label and a
 * longer description. No access check or ordering method is defined. The constants are declared
 * from narrowest to widest scope, so ordinal() rises with scope.
 */
package com.weldanex.index.enums;

/**
 * 可见范围枚举（四级可见范围）。
 */
public enum Visibility {

    /** 私有：仅创建者可见 */
    PRIVATE("PRIVATE", "私有", "仅创建者可见"),

    /** 科室共享：同科室人员可见 */
    DEPT("DEPT", "科室可见", "同科室人员可见"),

    /** 机构共享：同机构人员可见 */
    ORG("ORG", "机构可见", "同机构人员可见"),

    /** 公开：所有人可见 */
    PUBLIC("PUBLIC", "公开", "所有人可见");

    private final String code;
    private final String label;
    private final String description;

    Visibility(String code, String label, String description) {
        this.code = code;
        this.label = label;
        this.description = description;
    }

    public String getCode() {
        return code;
    }

    public String getLabel() {
        return label;
    }

    public String getDescription() {
        return description;
    }
}
