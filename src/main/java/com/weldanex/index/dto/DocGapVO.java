package com.weldanex.index.dto;

import io.swagger.v3.oas.annotations.media.Schema;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.util.List;

/**
 * 批注覆盖缺口报告中的一份文档。
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
@Schema(description = "批注覆盖缺口文档")
public class DocGapVO {

    @Schema(description = "文档ID")
    private String docId;

    @Schema(description = "文档标题")
    private String docTitle;

    @Schema(description = "未覆盖的批注类型")
    private List<String> missingTypes;
}
