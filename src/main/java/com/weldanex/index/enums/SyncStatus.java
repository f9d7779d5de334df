/*
 * Five sync states, each with a code, a label and a flag saying whether the state is terminal.
 * SYNCED and ABANDONED are terminal, while FAILED is not, so a failed sync still counts as open.
 */
package com.weldanex.index.enums;

/**
 * 同步状态枚举。
 */
public enum SyncStatus {

    /** 待同步 */
    PENDING("PENDING", "待同步", false),

    /** 同步中 */
    SYNCING("SYNCING", "同步中", false),

    /** 已同步 */
    SYNCED("SYNCED", "已同步", true),

    /** 同步失败 */
    FAILED("FAILED", "同步失败", false),

    /** 已放弃 */
    ABANDONED("ABANDONED", "已放弃", true);

    private final String code;
    private final String label;
    /** 是否为终态 */
    private final boolean isTerminal;

    SyncStatus(String code, String label, boolean isTerminal) {
        this.code = code;
        this.label = label;
        this.isTerminal = isTerminal;
    }

    public String getCode() {
        return code;
    }

    public String getLabel() {
        return label;
    }

    /**
     * Returns the flag fixed in the constant; for example, FAILED gives false and ABANDONED gives
     * true.
     */
    public boolean isTerminal() {
        return isTerminal;
    }
}
