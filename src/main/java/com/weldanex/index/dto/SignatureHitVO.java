package com.weldanex.index.dto;

import io.swagger.v3.oas.annotations.media.Schema;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 签名检索命中项（也用于待签名列表）。
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
@Schema(description = "签名检索命中项")
public class SignatureHitVO {

    @Schema(description = "文档ID")
    private String docId;

    @Schema(description = "文档标题")
    private String docTitle;

    @Schema(description = "签名批注ID")
    private Long annotId;

    @Schema(description = "签名类型")
    private String signatureType;

    @Schema(description = "签名文字")
    private String text;

    @Schema(description = "页码")
    private Integer pageIndex;

    @Schema(description = "签名人")
    private String creatorName;

    @Schema(description = "审批状态")
    private String approvalStatus;

    @Schema(description = "是否已审批")
    private Boolean isApproved;

    @Schema(description = "签名图片地址")
    private String imageUrl;
}
