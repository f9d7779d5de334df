/*
 * Is the request sent to the reading service to create an access ticket. It combines the document
 * and caller identity with the permission outcome (access level, print flag, mask instruction and
 * mask config) and the stored file's key and encryption key. fromPermEvaluate fills the identity
 * and permission part in one step. The organisation, user type and file fields are set separately.
 */
package com.weldanex.api.dto;

import io.swagger.v3.oas.annotations.media.Schema;

import lombok.Data;
import lombok.NoArgsConstructor;

import java.io.Serializable;

/**
 * 访问票据创建请求（发往阅读服务）。
 */
@Schema(description = "访问票据创建请求")
@Data
@NoArgsConstructor
public class TicketCreateRequest implements Serializable {

    private static final long serialVersionUID = 1L;

    @Schema(description = "文档ID")
    private String docId;

    @Schema(description = "用户ID，未登录为 ANONYMOUS")
    private String userId;

    @Schema(description = "用户类型")
    private String userType;

    @Schema(description = "机构编码")
    private String orgId;

    @Schema(description = "用户上下文（未登录为空）")
    private UserContextDTO userContext;

    @Schema(description = "访问级别")
    private String accessLevel;

    @Schema(description = "是否可打印")
    private Boolean canPrint;

    @Schema(description = "遮罩指令 JSON")
    private String maskInstructionJson;

    @Schema(description = "遮罩/水印配置")
    private DocMaskConfigDTO maskConfig;

    @Schema(description = "文件存储 Key")
    private String fileStoreKey;

    @Schema(description = "文件加密密钥（HEX）")
    private String fileEncryptKey;

    /**
     * 由权限评估结果构建票据请求
     *
     * @param docId          文档ID
     * @param userId         用户ID
     * @param userContextDTO 用户上下文，可空
     * @param permVO         权限评估结果
     * @return 票据请求
     */
    public static TicketCreateRequest fromPermEvaluate(String docId, String userId,
                                                       UserContextDTO userContextDTO, PermEvaluateVO permVO) {
        // Copies the document ID, user ID and context, plus four outputs of PermEvaluateVO.
        // userType, orgId, fileStoreKey and fileEncryptKey stay null for the caller to set. A null
        // permVO makes the first getter throw NullPointerException, and userContextDTO may be
        // null.
        TicketCreateRequest req = new TicketCreateRequest();
        req.setDocId(docId);
        req.setUserId(userId);
        req.setUserContext(userContextDTO);
        req.setAccessLevel(permVO.getAccessLevel());
        req.setCanPrint(permVO.getCanPrint());
        req.setMaskInstructionJson(permVO.getMaskInstructionJson());
        req.setMaskConfig(permVO.getMaskConfig());
        return req;
    }
}
