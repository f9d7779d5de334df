/*
 * One user's archive total plus a per-category breakdown. totalArchived is a primitive long, so an
 * item built without it reports 0 rather than null. It is not computed from categoryStats here.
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
 * 个人归档统计（ArchiveStatsVO.personalStats）。
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
@Schema(description = "个人归档统计")
public class PersonalStatItem implements Serializable {

    private static final long serialVersionUID = 1L;

    @Schema(description = "用户ID")
    private String userId;

    @Schema(description = "用户姓名")
    private String userName;

    @Schema(description = "累计归档数")
    private long totalArchived;

    @Schema(description = "按门类统计")
    private List<CategoryStatItem> categoryStats;
}
