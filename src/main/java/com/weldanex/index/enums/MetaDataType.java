/*
 * Four kinds of metadata value (string, JSON object, date and number), each with a code equal to
 * its constant name and a Chinese label.
 */
package com.weldanex.index.enums;

public enum MetaDataType {
    STRING("STRING", "字符串"),
    JSON("JSON", "JSON对象"),
    DATE("DATE", "日期"),
    NUMBER("NUMBER", "数值");

    private final String code;
    private final String label;

    public String getCode() {
        return code;
    }

    public String getLabel() {
        return label;
    }

    MetaDataType(final String code, final String label) {
        this.code = code;
        this.label = label;
    }
}
