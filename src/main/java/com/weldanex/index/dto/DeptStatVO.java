/*
 * Holds one department's row on the dashboard: document and user counts plus that department's
 * share of documents.
 */
package com.weldanex.index.dto;

import io.swagger.v3.oas.annotations.media.Schema;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.io.Serializable;

/**
 * 仪表盘部门文档统计项。
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
@Schema(description = "部门文档统计")
public class DeptStatVO implements Serializable {

    /**
     * Fixed version ID so serialized instances stay compatible while the fields are unchanged.
     */
    private static final long serialVersionUID = 1L;

    @Schema(description = "部门编码")
    private String deptCode;

    /** 部门表中查不到名称时为部门编码 */
    @Schema(description = "部门名称")
    private String deptName;

    /**
     * Boxed Long, so it can be null when no count was set.
     */
    @Schema(description = "文档数")
    private Long docCount;

    @Schema(description = "部门用户数")
    private Long userCount;

    /**
     * Stored as a percentage number, so a 12.5% share is 12.5, not 0.125.
     */
    @Schema(description = "文档占比（百分比，两位小数）")
    private Double percentage;
}
