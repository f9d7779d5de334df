/*
 * Is the user context returned by the authentication service: ID, account, real name, user type,
 * organisation, and department ID, code and name. Unlike common.context.UserContext, it is mutable
 * and has a no-argument constructor.
 */
package com.weldanex.api.dto;

import io.swagger.v3.oas.annotations.media.Schema;

import lombok.Data;
import lombok.NoArgsConstructor;

import java.io.Serializable;

/**
 * 认证服务返回的用户上下文（部门信息）。
 */
@Schema(description = "用户上下文")
@Data
@NoArgsConstructor
public class UserContextDTO implements Serializable {

    private static final long serialVersionUID = 1L;

    @Schema(description = "用户ID")
    private String userId;

    @Schema(description = "登录账号")
    private String account;

    @Schema(description = "姓名")
    private String realName;

    @Schema(description = "用户类型")
    private String userType;

    @Schema(description = "机构编码")
    private String orgId;

    @Schema(description = "科室ID")
    private String deptId;

    @Schema(description = "科室编码")
    private String deptCode;

    @Schema(description = "科室名称")
    private String deptName;
}
