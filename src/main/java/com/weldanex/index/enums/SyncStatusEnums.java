/*
 * A second set of sync codes, separate from SyncStatus: it uses SUCCESS in place of SYNCED, adds
 * SKIPPED for a sync with no change, and carries no terminal flag.
 */
package com.weldanex.index.enums;

/**
 * 同步状态码枚举
 */
public enum SyncStatusEnums {
    PENDING("PENDING", "待同步"),
    SYNCING("SYNCING", "同步中"),
    SUCCESS("SUCCESS", "成功"),
    FAILED("FAILED", "失败"),
    SKIPPED("SKIPPED", "跳过(无变化)");

    private final String code;
    private final String desc;

    SyncStatusEnums(String code, String desc) {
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
