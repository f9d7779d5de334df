/*
 * Document metadata the permission side checks a ticket against: numeric index, owner and group
 * ids, plus department code, title, type and owner code.
 */
package com.weldanex.api.dto;

import io.swagger.v3.oas.annotations.media.Schema;

import lombok.Data;
import lombok.NoArgsConstructor;

import java.io.Serializable;

/**
 * 供权限服务验票的文档元数据。
 */
@Schema(description = "文档元数据")
@Data
@NoArgsConstructor
public class DocMetaDTO implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Long here, while PermEvaluateRequest and DocPermissionGrantDTO carry the document id as a
     * String.
     */
    @Schema(description = "索引ID")
    private Long id;

    @Schema(description = "所有者ID")
    private Long ownerId;

    @Schema(description = "分组ID")
    private Long groupId;

    @Schema(description = "科室编码")
    private String deptCode;

    @Schema(description = "文档标题")
    private String docTitle;

    @Schema(description = "文档类型")
    private String docType;

    @Schema(description = "所有者编码")
    private String ownerCode;
}
