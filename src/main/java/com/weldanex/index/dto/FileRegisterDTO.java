/*
 * Carries the request body for registering a file. One request carries the fields for all four
 * records it creates: file info, file type, document index and index event. Required text fields
 * are marked @NotBlank. Optional classification and ownership fields have documented fallbacks. An
 * operator identity goes to the event record.
 */
package com.weldanex.index.dto;

import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.fasterxml.jackson.databind.ser.std.ToStringSerializer;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.validation.constraints.NotBlank;

import lombok.Data;

/**
 * 文件索引注册请求DTO
 * <p>
 * 用于 {@code POST /file/register}：创建 files_info、files_type、files_index 与 file_index_event 记录。
 */
@Data
@Schema(description = "文件索引注册请求")
public class FileRegisterDTO {

    // ======== 文件基础信息（files_info） ========

    @NotBlank(message = "文件名称不能为空")
    @Schema(description = "文件名称", requiredMode = Schema.RequiredMode.REQUIRED)
    private String fileName;

    /**
     * Optional; no constraint is applied to it.
     */
    @Schema(description = "文件编号")
    private String fileCode;

    @NotBlank(message = "文件类型不能为空")
    @Schema(description = "文件类型（如 OFD / PDF）", requiredMode = Schema.RequiredMode.REQUIRED)
    private String fileType;

    @Schema(description = "MIME类型")
    private String mimeType;

    // ======== 文件类型信息（files_type） ========

    @Schema(description = "文件大小（字节）")
    private Long fileSize;

    @Schema(description = "文件页数")
    private Integer filePages;

    /**
     * Image dimensions in pixels and resolution in DPI, all optional.
     */
    @Schema(description = "宽度（像素）")
    private Integer width;

    @Schema(description = "高度（像素）")
    private Integer height;

    @Schema(description = "分辨率（DPI）")
    private Integer dpi;

    // ======== 文档索引信息（files_index） ========

    @NotBlank(message = "文档标题不能为空")
    @Schema(description = "文档标题", requiredMode = Schema.RequiredMode.REQUIRED)
    private String docTitle;

    /**
     * The GENERAL and PRIVATE fallbacks are applied outside this class; here the values stay null
     * when omitted.
     */
    @Schema(description = "文档分类，为空时记为 GENERAL")
    private String docCategory;

    @Schema(description = "可见性，为空时记为 PRIVATE")
    private String visibility;

    @Schema(description = "科室编码")
    private String deptCode;

    /**
     * IDs use the string serializer for output only; incoming JSON numbers still bind.
     */
    @JsonSerialize(using = ToStringSerializer.class)
    @Schema(description = "所有者ID，为空时取创建人ID", type = "string")
    private Long ownerId;

    @JsonSerialize(using = ToStringSerializer.class)
    @Schema(description = "机构ID", type = "string")
    private Long orgId;

    @JsonSerialize(using = ToStringSerializer.class)
    @Schema(description = "小组（科室）ID", type = "string")
    private Long groupId;

    /**
     * Also the fallback owner when ownerId is missing.
     */
    @JsonSerialize(using = ToStringSerializer.class)
    @Schema(description = "创建人ID", type = "string")
    private Long creatorId;

    // ======== 操作人信息（file_index_event） ========

    @JsonSerialize(using = ToStringSerializer.class)
    @Schema(description = "操作人ID", type = "string")
    private Long operatorId;

    /**
     * The operator fields are written to the index event record.
     */
    @Schema(description = "操作人姓名")
    private String operatorName;
}
