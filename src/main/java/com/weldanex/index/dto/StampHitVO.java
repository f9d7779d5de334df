package com.weldanex.index.dto;

import io.swagger.v3.oas.annotations.media.Schema;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 印章检索命中项。
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
@Schema(description = "印章检索命中项")
public class StampHitVO {

    @Schema(description = "文档ID")
    private String docId;

    @Schema(description = "文档标题")
    private String docTitle;

    @Schema(description = "印章批注ID")
    private Long annotId;

    @Schema(description = "印章类型")
    private String stampType;

    @Schema(description = "印章文字")
    private String text;

    @Schema(description = "页码")
    private Integer pageIndex;

    @Schema(description = "盖章人")
    private String creatorName;

    @Schema(description = "审批状态")
    private String approvalStatus;

    @Schema(description = "是否已审批")
    private Boolean isApproved;

    @Schema(description = "印章图片地址")
    private String imageUrl;
}
