/*
 * Collects everything the detail view shows for one document into one flat object. It covers the
 * index record, the stored file, its type and storage record, resolved owner, organisation and
 * group names, and the document's metadata and tag rows. Fields are grouped by the table they come
 * from. Relation lists are embedded as entity objects rather than separate views.
 */
package com.weldanex.index.dto;

import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.fasterxml.jackson.databind.ser.std.ToStringSerializer;
import com.weldanex.index.entity.FilesMeta;
import com.weldanex.index.entity.FilesTagRelation;

import io.swagger.v3.oas.annotations.media.Schema;

import lombok.Data;

import java.time.LocalDateTime;
import java.util.List;

/**
 * 文档详情VO
 * <p>
 * 聚合文档索引、文件基础信息、文件类型（存储策略）、所有者/机构/小组名称、元数据和标签。
 */
@Data
@Schema(description = "文档详情")
public class DocDetailVO {

    // ======== 文档索引（files_index） ========

    @JsonSerialize(using = ToStringSerializer.class)
    @Schema(description = "文档索引ID", type = "string")
    private Long indexId;

    /**
     * From here the fields mirror files_index columns; the index ID above is sent as a string.
     */
    @Schema(description = "文档标题")
    private String docTitle;

    @Schema(description = "文档分类")
    private String docCategory;

    @Schema(description = "可见性")
    private String visibility;

    @Schema(description = "索引状态")
    private String status;

    @Schema(description = "ES同步状态")
    private String syncStatus;

    @Schema(description = "科室编码")
    private String deptCode;

    @Schema(description = "创建时间")
    private LocalDateTime createTime;

    @Schema(description = "更新时间")
    private LocalDateTime updateTime;

    // ======== 文件基础信息（files_info） ========

    @JsonSerialize(using = ToStringSerializer.class)
    @Schema(description = "文件ID（files_info.id）", type = "string")
    private Long infoId;

    /**
     * The infoId above is the files_info key, the same value other responses call fileId.
     */
    @Schema(description = "文件名称")
    private String fileName;

    @Schema(description = "文件编号")
    private String fileCode;

    @Schema(description = "文件类型")
    private String fileType;

    @Schema(description = "封面图地址")
    private String coverImgUrl;

    @Schema(description = "MIME类型")
    private String mimeType;

    // ======== 文件类型信息（files_type） ========

    @Schema(description = "文件大小（字节）")
    private Long fileSize;

    @Schema(description = "文件页数")
    private Integer filePages;

    /**
     * Key of the files_type row holding storage and encryption details, sent as a string like the
     * other IDs.
     */
    @JsonSerialize(using = ToStringSerializer.class)
    @Schema(description = "文件类型记录ID（files_type.id）", type = "string")
    private Long typeId;

    @Schema(description = "存储类型")
    private String storeType;

    @Schema(description = "加密类型")
    private String encryptType;

    /**
     * Integer here, while FileMetaVO exposes the same files_type.state as Short.
     */
    @Schema(description = "处理状态（files_type.state）")
    private Integer processState;

    // ======== 关联名称 ========

    @Schema(description = "所有者名称")
    private String ownerName;

    @Schema(description = "机构名称")
    private String orgName;

    @Schema(description = "小组（科室）名称")
    private String groupName;

    // ======== 元数据与标签 ========

    @Schema(description = "元数据列表")
    private List<FilesMeta> metaList;

    /**
     * Items are FilesTagRelation entities, so the JSON shape follows that entity's fields rather
     * than FileTagRelationVO.
     */
    @Schema(description = "标签关联列表")
    private List<FilesTagRelation> tagList;
}
