/*
 * Encodes file state as a short: 0 is pending, 1 is normal and -1 is error, each with a Chinese
 * label.
 */
package com.weldanex.index.enums;

/**
 * 文件状态，编码为 short。
 */
public enum FileState {

    /** 待处理 */
    PENDING((short) 0, "待处理"),

    /** 正常 */
    NORMAL((short) 1, "正常"),

    /** 异常 */
    ERROR((short) -1, "异常");

    private final short code;
    private final String label;

    FileState(short code, String label) {
        this.code = code;
        this.label = label;
    }

    public short getCode() {
        return code;
    }

    public String getLabel() {
        return label;
    }

    /**
     * 编码 → 枚举。未知值回退 {@link #PENDING}。
     */
    public static FileState fromCode(short code) {
        // Any other code, for example 2 or 5, gives PENDING, so an unexpected stored value reads
        // as pending instead of failing.
        return switch (code) {
            case 1 -> NORMAL;
            case -1 -> ERROR;
            default -> PENDING;
        };
    }
}
