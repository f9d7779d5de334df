package com.weldanex.index.enums;

/**
 * 个人文档库任务生命周期枚举。
 *
 * <p>终态：SUCCESS、FAILED、CANCELLED</p>
 * <p>可取消状态：PENDING、RUNNING</p>
 */
public enum PersonalTaskStatus {

    /** 待处理 */
    PENDING("PENDING", "待处理"),

    /** 处理中 */
    RUNNING("RUNNING", "处理中"),

    /** 已完成 */
    SUCCESS("SUCCESS", "已完成"),

    /** 处理失败 */
    FAILED("FAILED", "处理失败"),

    /** 已取消 */
    CANCELLED("CANCELLED", "已取消");

    private final String code;
    private final String label;

    PersonalTaskStatus(String code, String label) {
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
     * 根据编码获取枚举。
     *
     * @param code 状态编码
     * @return 对应的状态枚举
     * @throws IllegalArgumentException 编码为空或未知
     */
    public static PersonalTaskStatus fromCode(String code) {
        // A null code throws IllegalArgumentException instead of returning a default status.
        if (code == null) {
            throw new IllegalArgumentException("PersonalTaskStatus code 不能为空");
        }
        for (PersonalTaskStatus status : values()) {
            // The match is exact and case-sensitive, so "pending" is rejected.
            if (status.code.equals(code)) {
                return status;
            }
        }
        throw new IllegalArgumentException("未知的 PersonalTaskStatus 编码: " + code);
    }

    /**
     * 判断当前状态是否可以取消。
     * PENDING 和 RUNNING 为可取消状态。
     *
     * @return 如果可取消则为 true
     */
    public boolean cancellable() {
        // The cancellable set and the terminal set do not overlap and together cover all five
        // statuses. Every status is exactly one of the two.
        return this == PENDING || this == RUNNING;
    }

    /**
     * 判断当前状态是否为终态。
     * SUCCESS、FAILED、CANCELLED 为终态。
     *
     * @return 如果为终态则为 true
     */
    public boolean terminal() {
        return this == SUCCESS || this == FAILED || this == CANCELLED;
    }
}
