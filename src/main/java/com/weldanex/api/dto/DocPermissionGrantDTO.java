/*
 * Body of the permission service's grant call, naming a document, a grantee and what the grantee
 * may do.
 */
package com.weldanex.api.dto;

import io.swagger.v3.oas.annotations.media.Schema;

import lombok.Data;
import lombok.NoArgsConstructor;

import java.io.Serializable;

/**
 * 向权限服务授予文档权限的请求。
 */
@Schema(description = "文档授权")
@Data
@NoArgsConstructor
public class DocPermissionGrantDTO implements Serializable {

    private static final long serialVersionUID = 1L;

    @Schema(description = "文档ID")
    private String docId;

    @Schema(description = "被授权对象ID")
    private String granteeId;

    /**
     * Plain string; nothing here restricts it to the two listed values.
     */
    @Schema(description = "被授权对象类型：USER/DEPT")
    private String granteeType;

    @Schema(description = "授权来源")
    private String authSource;

    /**
     * Boxed, so read and download rights can be left null rather than false.
     */
    @Schema(description = "可阅读")
    private Boolean canRead;

    @Schema(description = "可下载")
    private Boolean canDownload;

    @Schema(description = "脱敏级别")
    private String desensitizeLevel;
}
