package com.weldanex.index.dto;

import io.swagger.v3.oas.annotations.media.Schema;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 跨文档批注检索请求。
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
@Schema(description = "跨文档批注检索请求")
public class AnnotationSearchRequest {

    @Schema(description = "批注文字关键词")
    private String keyword;

    @Schema(description = "批注类型")
    private String annotType;

    @Schema(description = "创建者姓名")
    private String creatorName;

    @Schema(description = "创建者部门")
    private String creatorDept;

    @Schema(description = "开始日期（yyyy-MM-dd）")
    private String startDate;

    @Schema(description = "结束日期（yyyy-MM-dd）")
    private String endDate;

    @Schema(description = "页码（从 1 开始）")
    private Integer page;

    @Schema(description = "每页条数")
    private Integer size;
}
