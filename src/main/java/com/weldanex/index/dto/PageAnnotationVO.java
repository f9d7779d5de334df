package com.weldanex.index.dto;

import io.swagger.v3.oas.annotations.media.Schema;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.util.List;

/**
 * 批注检索命中文档中的一页及其匹配批注。
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
@Schema(description = "单页匹配批注")
public class PageAnnotationVO {

    @Schema(description = "页码")
    private Integer pageIndex;

    @Schema(description = "该页匹配的批注")
    private List<AnnotationDetailVO> annotations;
}
