/*
 * Is the immutable identity of the current caller: all seven fields are final, set once by the
 * constructor, and only getters are exposed. The role checks compare userType with the three
 * constants by exact, case-sensitive equality, so a null or differently cased type matches none of
 * them. UserContextFilter builds instances from gateway headers, UserContextHolder keeps one per
 * thread, and OperLogAspect reads ID, real name and account from it.
 */
package com.weldanex.common.context;

import com.fasterxml.jackson.annotation.JsonIgnore;

/**
 * 当前请求的用户上下文，由网关透传的请求头构建。
 */
public class UserContext {

    /** 用户类型：系统管理员 */
    public static final String USER_TYPE_SYSTEM_ADMIN = "SYSTEM_ADMIN";
    /** 用户类型：医生 */
    public static final String USER_TYPE_DOCTOR = "DOCTOR";
    /** 用户类型：患者 */
    public static final String USER_TYPE_PATIENT = "PATIENT";

    /** 用户 ID */
    private final String userId;
    /** 用户类型（SYSTEM_ADMIN / DOCTOR / PATIENT …） */
    private final String userType;
    /** 机构编码 */
    private final String orgId;
    /** 科室 ID */
    private final String deptId;
    /** 科室编码 */
    private final String deptCode;
    /** 登录账号 */
    private final String account;
    /** 真实姓名 */
    private final String realName;

    /**
     * Seven strings of the same type, so argument order is easy to swap. UserContextFilter passes
     * userId, userType, orgId, deptId, deptCode, account and realName in exactly this order.
     */
    public UserContext(String userId, String userType, String orgId, String deptId,
                       String deptCode, String account, String realName) {
        this.userId = userId;
        this.userType = userType;
        this.orgId = orgId;
        this.deptId = deptId;
        this.deptCode = deptCode;
        this.account = account;
        this.realName = realName;
    }

    public String getUserId() {
        return userId;
    }

    public String getUserType() {
        return userType;
    }

    public String getOrgId() {
        return orgId;
    }

    public String getDeptId() {
        return deptId;
    }

    public String getDeptCode() {
        return deptCode;
    }

    public String getAccount() {
        return account;
    }

    public String getRealName() {
        return realName;
    }

    /** 是否系统管理员 */
    @JsonIgnore
    public boolean isAdmin() {
        // Calling equals on the constant makes a null userType return false instead of throwing.
        // @JsonIgnore keeps these derived flags out of serialized JSON.
        return USER_TYPE_SYSTEM_ADMIN.equals(userType);
    }

    /** 是否医生 */
    @JsonIgnore
    public boolean isDoctor() {
        return USER_TYPE_DOCTOR.equals(userType);
    }

    /** 是否患者 */
    @JsonIgnore
    public boolean isPatient() {
        return USER_TYPE_PATIENT.equals(userType);
    }

    @Override
    public String toString() {
        // Lists every field except realName.
        return "UserContext{userId='" + userId + "', userType='" + userType + "', orgId='" + orgId
                + "', deptId='" + deptId + "', deptCode='" + deptCode + "', account='" + account + "'}";
    }
}
