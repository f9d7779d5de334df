/*
 * Lists four archive states with a code, a label and a reversible flag, and encodes in
 * canTransitionTo which moves between them are allowed.
 */
package com.weldanex.index.enums;

/**
 * 医疗档案生命周期状态枚举（状态流转显式化）。
 *
 * <p>状态流转规则：DRAFT → PUBLISHED/DELETED，PUBLISHED → ARCHIVED/DRAFT，ARCHIVED → PUBLISHED</p>
 * <p>不可跨级：不能从 DRAFT 直接跳到 ARCHIVED，不能从 DELETED 恢复。</p>
 */
public enum DocStatus {

    /** 草稿 */
    DRAFT("DRAFT", "草稿", false),

    /** 已发布 */
    PUBLISHED("PUBLISHED", "已发布", true),

    /** 已归档：只能重新发布 */
    ARCHIVED("ARCHIVED", "已归档", true),

    /** 已删除：不可逆转 */
    DELETED("DELETED", "已删除", false);

    /** 状态码 */
    private final String code;

    /** 可读中文标签 */
    private final String label;

    /** 是否可逆转 */
    private final boolean reversible;

    DocStatus(String code, String label, boolean reversible) {
        this.code = code;
        this.label = label;
        this.reversible = reversible;
    }

    public String getCode() {
        return code;
    }

    public String getLabel() {
        return label;
    }

    /**
     * Returns only the flag given in the constant. canTransitionTo does not read it, so DRAFT
     * reports false here even though it can still move to PUBLISHED or DELETED.
     */
    public boolean isReversible() {
        return reversible;
    }

    /**
     * 判断是否可以从当前状态流转到目标状态。
     *
     * @param target 目标状态
     * @return 允许返回 true
     */
    public boolean canTransitionTo(DocStatus target) {
        // The switch is on this, so a null target never throws; it matches no constant and gives
        // false. Moves to the same state also give false, for example PUBLISHED to PUBLISHED, and
        // DELETED allows no move at all.
        return switch (this) {
            case DRAFT -> target == PUBLISHED || target == DELETED;
            case PUBLISHED -> target == ARCHIVED || target == DRAFT;
            case ARCHIVED -> target == PUBLISHED;
            case DELETED -> false;
        };
    }
}
