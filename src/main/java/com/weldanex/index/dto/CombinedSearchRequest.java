package com.weldanex.index.dto;

import io.swagger.v3.oas.annotations.media.Schema;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 组合检索（印章 + 签名 + 批注）请求。
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
@Schema(description = "组合检索请求")
public class CombinedSearchRequest {

    @Schema(description = "关键词")
    private String keyword;

    @Schema(description = "文档门类")
    private String docCategory;

    @Schema(description = "批注创建者")
    private String creatorName;

    @Schema(description = "是否含印章")
    private Boolean hasStamp;

    @Schema(description = "是否含签名")
    private Boolean hasSignature;

    @Schema(description = "页码（从 1 开始）")
    private Integer page;

    @Schema(description = "每页条数")
    private Integer size;
}
