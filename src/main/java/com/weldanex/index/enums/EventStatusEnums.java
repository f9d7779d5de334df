package com.weldanex.index.enums;

/**
 * Five event processing states, each pairing a code equal to its constant name with a Chinese
 * description; PARTIAL marks work completed only in part.
 */
public enum EventStatusEnums {
    PENDING("PENDING", "待处理"),
    PROCESSING("PROCESSING", "处理中"),
    SUCCESS("SUCCESS", "成功"),
    FAILED("FAILED", "失败"),
    PARTIAL("PARTIAL", "部分完成");

    private final String code;
    private final String desc;

    EventStatusEnums(String code, String desc) {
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
