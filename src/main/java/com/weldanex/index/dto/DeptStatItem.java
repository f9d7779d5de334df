/*
 * Holds one department's archive totals, with a nested breakdown by category, as an element of a
 * department statistics list.
 */
package com.weldanex.index.dto;

import io.swagger.v3.oas.annotations.media.Schema;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.io.Serializable;
import java.util.List;

/**
 * 部门归档统计项（ArchiveStatsVO.deptStats 的元素）。
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
@Schema(description = "部门归档统计项")
public class DeptStatItem implements Serializable {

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
     * A primitive long, so a department with no archives reads 0, never null.
     */
    @Schema(description = "累计归档数")
    private long totalArchived;

    /**
     * The per-category counts for this same department.
     */
    @Schema(description = "按门类统计")
    private List<CategoryStatItem> categoryStats;
}
