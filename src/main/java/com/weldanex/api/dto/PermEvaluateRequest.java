/*
 * Request body for the permission service's evaluate call. It names the user (userId), the
 * document (docId) and the action, optionally adds the document's department, and carries request
 * context.
 */
package com.weldanex.api.dto;

import io.swagger.v3.oas.annotations.media.Schema;

import lombok.Data;
import lombok.NoArgsConstructor;

import java.io.Serializable;

/**
 * 权限评估请求（发往权限服务）。
 */
@Schema(description = "权限评估请求")
@Data
@NoArgsConstructor
public class PermEvaluateRequest implements Serializable {

    private static final long serialVersionUID = 1L;

    @Schema(description = "文档ID（fileId 或索引ID）")
    private String docId;

    @Schema(description = "用户ID")
    private String userId;

    @Schema(description = "操作：DOC_VIEW/VIEW/DOWNLOAD")
    private String action;

    @Schema(description = "文档所属科室编码，可空")
    private String docDeptCode;

    /**
     * Keeps request-side details separate from the user, document and action; only the client IP
     * is carried.
     */
    @Schema(description = "操作上下文")
    private ActionContext context;

    /**
     * 操作上下文
     */
    @Data
    @NoArgsConstructor
    public static class ActionContext implements Serializable {

        private static final long serialVersionUID = 1L;

        @Schema(description = "客户端 IP")
        private String clientIp;
    }
}
