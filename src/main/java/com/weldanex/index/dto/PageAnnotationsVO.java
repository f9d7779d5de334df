package com.weldanex.index.dto;

import io.swagger.v3.oas.annotations.media.Schema;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.util.List;

/**
 * 文档一页下的全部批注（按页分组）。
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
@Schema(description = "单页批注")
public class PageAnnotationsVO {

    @Schema(description = "页码")
    private Integer pageIndex;

    @Schema(description = "该页批注")
    private List<AnnotationDetailVO> annotations;
}
