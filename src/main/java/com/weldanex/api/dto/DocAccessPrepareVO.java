/*
 * Result of preparing access to a document: a reader ticket with its expiry, where to fetch the
 * file and how to decrypt it, and the print, download, annotate and watermark flags the viewer
 * should follow.
 */
package com.weldanex.api.dto;

import io.swagger.v3.oas.annotations.media.Schema;

import lombok.Data;
import lombok.NoArgsConstructor;

import java.io.Serializable;

/**
 * 文档准备接口返回的访问信息。
 */
@Schema(description = "文档访问准备结果")
@Data
@NoArgsConstructor
public class DocAccessPrepareVO implements Serializable {

    private static final long serialVersionUID = 1L;

    @Schema(description = "票据ID")
    private String ticketId;

    @Schema(description = "文档ID")
    private String docId;

    /**
     * Absolute expiry in epoch milliseconds, while ticketTtlSeconds is a relative duration in
     * seconds, so a TTL of 300 corresponds to 300,000 ms.
     */
    @Schema(description = "票据过期时间（毫秒时间戳）")
    private Long ticketExpireAt;

    @Schema(description = "票据有效期（秒）")
    private Long ticketTtlSeconds;

    @Schema(description = "文件存储路径")
    private String fileUrl;

    @Schema(description = "解密密钥")
    private String decryptKey;

    @Schema(description = "遮罩指令 JSON")
    private String maskInstructionJson;

    /**
     * Boxed Booleans, so null (unset) is distinct from false; consumers must decide how to treat
     * null.
     */
    @Schema(description = "可打印")
    private Boolean canPrint;

    @Schema(description = "可下载")
    private Boolean canDownload;

    @Schema(description = "可批注")
    private Boolean canAnnotate;

    @Schema(description = "可见性")
    private String visibility;

    @Schema(description = "是否启用水印")
    private Boolean watermarkEnabled;

    @Schema(description = "水印文字")
    private String watermarkText;
}
