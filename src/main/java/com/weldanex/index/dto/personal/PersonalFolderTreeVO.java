/*
 * One folder node, reused for the full tree, breadcrumbs and a flat child list. Position is stated
 * three ways (parentId, folderLevel, folderPath), and these must agree: a root has parentId 0,
 * level 1 and path /. docCount and childFolderCount count direct members only.
 */
package com.weldanex.index.dto.personal;

import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.fasterxml.jackson.databind.ser.std.ToStringSerializer;

import io.swagger.v3.oas.annotations.media.Schema;
import lombok.Data;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;

/** 目录树节点（也用于面包屑与单层子目录列表）。 */
@Data
@Schema(description = "目录树节点")
public class PersonalFolderTreeVO {

    /** 以字符串输出，避免大 ID 在 JavaScript 中丢精度 */
    @JsonSerialize(using = ToStringSerializer.class)
    @Schema(description = "目录ID")
    private Long id;

    /** 根目录为 0 */
    @JsonSerialize(using = ToStringSerializer.class)
    @Schema(description = "父目录ID（根目录为 0）")
    private Long parentId;

    @Schema(description = "目录名称")
    private String folderName;

    @Schema(description = "层级（根目录为 1）")
    private Integer folderLevel;

    @Schema(description = "目录路径（根为 /，其下如 /12/15/）")
    private String folderPath;

    @Schema(description = "排序号")
    private Integer sortOrder;

    @Schema(description = "图标")
    private String icon;

    @Schema(description = "备注")
    private String remark;

    @Schema(description = "创建时间")
    private LocalDateTime createTime;

    @Schema(description = "直挂文档数")
    private Integer docCount;

    @Schema(description = "直接子目录数")
    private Integer childFolderCount;

    /** 预先初始化，组装目录树时直接 add */
    @Schema(description = "子目录（仅目录树接口填充）")
    private List<PersonalFolderTreeVO> children = new ArrayList<>();
}
