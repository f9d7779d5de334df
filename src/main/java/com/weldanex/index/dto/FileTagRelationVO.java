/*
 * Shows one file-tag link. It mixes values copied onto the link record with live values from the
 * current tag.
 */
package com.weldanex.index.dto;

import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.fasterxml.jackson.databind.ser.std.ToStringSerializer;

import io.swagger.v3.oas.annotations.media.Schema;
import lombok.Data;

import java.time.LocalDateTime;

/**
 * 文件标签关联视图。
 * 编码、名称、分类取自关联记录上的副本；颜色、深度、全路径取自当前标签（标签不存在时为空）。
 */
@Data
@Schema(description = "文件标签关联")
public class FileTagRelationVO {

    /** 以字符串输出，避免雪花 ID 在 JavaScript 中丢精度 */
    @JsonSerialize(using = ToStringSerializer.class)
    @Schema(description = "关联ID")
    private Long id;

    @JsonSerialize(using = ToStringSerializer.class)
    @Schema(description = "文件ID")
    private Long fileId;

    @JsonSerialize(using = ToStringSerializer.class)
    @Schema(description = "标签ID")
    private Long tagId;

    /**
     * Code, name and category come from the copy on the link, so they can differ from the tag's
     * current values after a rename.
     */
    @Schema(description = "标签编码")
    private String tagCode;

    @Schema(description = "标签名称")
    private String tagName;

    @Schema(description = "标签分类")
    private String tagCategory;

    /**
     * Color, depth and full path are live values and are null when the tag no longer exists.
     */
    @Schema(description = "标签颜色")
    private String tagColor;

    @Schema(description = "标签层级深度")
    private Integer tagDepth;

    @Schema(description = "标签全路径")
    private String tagFullPath;

    /**
     * The time the link was created, not the tag.
     */
    @Schema(description = "关联创建时间")
    private LocalDateTime createTime;
}
