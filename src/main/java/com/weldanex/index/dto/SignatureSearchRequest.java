package com.weldanex.index.dto;

import io.swagger.v3.oas.annotations.media.Schema;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 跨文档签名检索请求。
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
@Schema(description = "跨文档签名检索请求")
public class SignatureSearchRequest {

    @Schema(description = "签名文字关键词")
    private String keyword;

    @Schema(description = "签名人")
    private String signerName;

    @Schema(description = "审批状态")
    private String approvalStatus;

    @Schema(description = "开始日期（yyyy-MM-dd）")
    private String startDate;

    @Schema(description = "结束日期（yyyy-MM-dd）")
    private String endDate;

    @Schema(description = "页码（从 1 开始）")
    private Integer page;

    @Schema(description = "每页条数")
    private Integer size;
}
