/*
 * Exposes a files_index row plus two display names. fromFilesIndex copies the entity's fields one
 * by one. The group and owner names are left empty for the caller to fill in. All ID fields are
 * written as JSON strings.
 */
package com.weldanex.index.dto;

import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.fasterxml.jackson.databind.ser.std.ToStringSerializer;
import com.weldanex.index.entity.FilesIndex;

import io.swagger.v3.oas.annotations.media.Schema;

import lombok.Data;

import java.time.LocalDateTime;

/**
 * 文档索引扩展VO
 * <p>
 * 在 files_index 字段之外，附带科室（小组）名称和所有者名称。
 */
@Data
@Schema(description = "文档索引扩展信息（含科室名称、所有者名称）")
public class FilesIndexVO {

    /**
     * All six ID fields are sent as strings so JavaScript keeps the full 64-bit values.
     */
    @JsonSerialize(using = ToStringSerializer.class)
    @Schema(description = "文档索引ID", type = "string")
    private Long id;

    @JsonSerialize(using = ToStringSerializer.class)
    @Schema(description = "文件ID（files_info.id）", type = "string")
    private Long fileId;

    @JsonSerialize(using = ToStringSerializer.class)
    @Schema(description = "所有者ID", type = "string")
    private Long ownerId;

    @JsonSerialize(using = ToStringSerializer.class)
    @Schema(description = "机构ID", type = "string")
    private Long orgId;

    @JsonSerialize(using = ToStringSerializer.class)
    @Schema(description = "小组（科室）ID", type = "string")
    private Long groupId;

    @JsonSerialize(using = ToStringSerializer.class)
    @Schema(description = "创建人ID", type = "string")
    private Long creatorId;

    @Schema(description = "文档标题")
    private String docTitle;

    @Schema(description = "文档分类")
    private String docCategory;

    @Schema(description = "可见性")
    private String visibility;

    @Schema(description = "科室编码")
    private String deptCode;

    /**
     * A plain string; a value other than the listed ones is copied through unchanged.
     */
    @Schema(description = "索引状态（DRAFT / PUBLISHED / DELETED）")
    private String status;

    @Schema(description = "ES同步状态")
    private String syncStatus;

    /**
     * Time of the last Elasticsearch sync, copied from the entity.
     */
    @Schema(description = "ES同步时间")
    private LocalDateTime syncTime;

    @Schema(description = "创建时间")
    private LocalDateTime createTime;

    @Schema(description = "更新时间")
    private LocalDateTime updateTime;

    /**
     * These two names are not set by fromFilesIndex and stay null until the caller fills them.
     */
    @Schema(description = "科室（小组）名称")
    private String groupName;

    @Schema(description = "所有者名称")
    private String ownerName;

    /**
     * 由文档索引实体构建VO（科室名称、所有者名称由调用方补充）。
     *
     * @param index 文档索引实体
     * @return VO，入参为 null 时返回 null
     */
    public static FilesIndexVO fromFilesIndex(FilesIndex index) {
        // A null entity gives a null view, so callers mapping lists may get null elements.
        if (index == null) {
            return null;
        }
        FilesIndexVO vo = new FilesIndexVO();
        // Copies the 15 index fields one by one; a field added to FilesIndex does not appear here
        // until a line is added.
        vo.setId(index.getId());
        vo.setFileId(index.getFileId());
        vo.setOwnerId(index.getOwnerId());
        vo.setOrgId(index.getOrgId());
        vo.setGroupId(index.getGroupId());
        vo.setCreatorId(index.getCreatorId());
        vo.setDocTitle(index.getDocTitle());
        vo.setDocCategory(index.getDocCategory());
        vo.setVisibility(index.getVisibility());
        vo.setDeptCode(index.getDeptCode());
        vo.setStatus(index.getStatus());
        vo.setSyncStatus(index.getSyncStatus());
        vo.setSyncTime(index.getSyncTime());
        vo.setCreateTime(index.getCreateTime());
        // groupName and ownerName are still null at this point.
        vo.setUpdateTime(index.getUpdateTime());
        return vo;
    }
}
