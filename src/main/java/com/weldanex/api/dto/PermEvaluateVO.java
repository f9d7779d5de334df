/*
 * Outcome of a permission evaluation, built through two factories: allowWithMaskConfig for a grant
 * with access level, print flag and mask settings, and deny for a refusal with a reason.
 */
package com.weldanex.api.dto;

import io.swagger.v3.oas.annotations.media.Schema;

import lombok.Data;
import lombok.NoArgsConstructor;

import java.io.Serializable;

/**
 * 权限评估结果。
 */
@Schema(description = "权限评估结果")
@Data
@NoArgsConstructor
public class PermEvaluateVO implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Boxed Boolean, so a deserialized result can carry null; only the factories guarantee true or
     * false.
     */
    @Schema(description = "是否允许访问")
    private Boolean allowed;

    @Schema(description = "拒绝原因")
    private String denyReason;

    @Schema(description = "访问级别，如 FULL")
    private String accessLevel;

    @Schema(description = "是否可打印（下载权限与之联动）")
    private Boolean canPrint;

    @Schema(description = "遮罩指令 JSON")
    private String maskInstructionJson;

    @Schema(description = "遮罩/水印配置")
    private DocMaskConfigDTO maskConfig;

    /**
     * 允许访问，并附带遮罩配置
     *
     * @param accessLevel 访问级别
     * @param canPrint    是否可打印
     * @param maskConfig  遮罩配置
     * @return 评估结果
     */
    public static PermEvaluateVO allowWithMaskConfig(String accessLevel, boolean canPrint, DocMaskConfigDTO maskConfig) {
        // Leaves denyReason and maskInstructionJson null. canPrint is autoboxed from the primitive
        // argument, so on this path it is never null.
        PermEvaluateVO vo = new PermEvaluateVO();
        vo.setAllowed(true);
        vo.setAccessLevel(accessLevel);
        vo.setCanPrint(canPrint);
        vo.setMaskConfig(maskConfig);
        return vo;
    }

    /**
     * 拒绝访问
     *
     * @param reason 拒绝原因
     * @return 评估结果
     */
    public static PermEvaluateVO deny(String reason) {
        // Sets only allowed=false and the reason. accessLevel, canPrint and both mask fields stay
        // null, so consumers must not assume they are set.
        PermEvaluateVO vo = new PermEvaluateVO();
        vo.setAllowed(false);
        vo.setDenyReason(reason);
        return vo;
    }
}
