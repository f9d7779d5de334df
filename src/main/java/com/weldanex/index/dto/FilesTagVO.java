/*
 * Flat tag view for the tag APIs, filled from a FilesTag entity by fromEntity. fromEntity never
 * sets children, so a caller that builds the tag tree must attach the child views itself, and
 * other responses leave children null. Long IDs are written to JSON as strings.
 */
package com.weldanex.index.dto;

import com.weldanex.index.entity.FilesTag;

import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.fasterxml.jackson.databind.ser.std.ToStringSerializer;

import io.swagger.v3.oas.annotations.media.Schema;
import lombok.Data;

import java.time.LocalDateTime;
import java.util.List;

/**
 * 标签视图对象。
 * children 只在标签树接口中填充，其余接口为 null。
 */
@Data
@Schema(description = "标签")
public class FilesTagVO {

    /** 以字符串输出，避免雪花 ID 在 JavaScript 中丢精度 */
    @JsonSerialize(using = ToStringSerializer.class)
    @Schema(description = "标签ID")
    private Long id;

    @Schema(description = "标签编码")
    private String tagCode;

    @Schema(description = "标签名称")
    private String tagName;

    @Schema(description = "标签颜色")
    private String tagColor;

    @Schema(description = "标签分类")
    private String tagCategory;

    @Schema(description = "标签描述")
    private String description;

    @Schema(description = "是否系统标签")
    private Boolean isSystem;

    /**
     * Written as a string like id, so a child's tagParentId equals its parent's id as text on the
     * client. A root tag has no parent, so this field is written as JSON null.
     */
    @JsonSerialize(using = ToStringSerializer.class)
    @Schema(description = "父级标签ID，根标签为空")
    private Long tagParentId;

    @Schema(description = "层级深度（根为 0）")
    private Integer tagDepth;

    /**
     * The path runs from the root down to this tag and includes the tag itself. A tag at depth 2
     * therefore carries three IDs, for example /1/5/9 for tag 9 under 5 under 1.
     */
    @Schema(description = "全路径（/祖先ID/.../自身ID）")
    private String tagFullPath;

    @Schema(description = "创建时间")
    private LocalDateTime createTime;

    @Schema(description = "更新时间")
    private LocalDateTime updateTime;

    /**
     * fromEntity leaves this null. A tree builder fills it, and each child has the same shape
     * recursively.
     */
    @Schema(description = "子标签（仅标签树）")
    private List<FilesTagVO> children;

    /**
     * 实体 → VO；传入 null 时返回 null。
     */
    public static FilesTagVO fromEntity(FilesTag tag) {
        // A null entity gives a null view rather than an empty one, so mapping a list that holds
        // nulls yields null elements.
        if (tag == null) {
            return null;
        }
        // Each field is copied one at a time. A column added to FilesTag needs a matching setter
        // call here, or it never appears in responses.
        FilesTagVO vo = new FilesTagVO();
        vo.setId(tag.getId());
        vo.setTagCode(tag.getTagCode());
        vo.setTagName(tag.getTagName());
        vo.setTagColor(tag.getTagColor());
        vo.setTagCategory(tag.getTagCategory());
        vo.setDescription(tag.getDescription());
        vo.setIsSystem(tag.getIsSystem());
        vo.setTagParentId(tag.getTagParentId());
        vo.setTagDepth(tag.getTagDepth());
        vo.setTagFullPath(tag.getTagFullPath());
        vo.setCreateTime(tag.getCreateTime());
        vo.setUpdateTime(tag.getUpdateTime());
        return vo;
    }
}
