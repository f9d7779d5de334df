/*
 * Reports one batch download to the document processing service: the user ID and account, the
 * number of files, a summary text and the ability code.
 */
package com.weldanex.api.dto;

import io.swagger.v3.oas.annotations.media.Schema;

import lombok.Data;
import lombok.NoArgsConstructor;

import java.io.Serializable;

/**
 * 向文档处理服务上报一次批量下载。
 */
@Schema(description = "下载统计上报")
@Data
@NoArgsConstructor
public class RecordDocDownloadRequest implements Serializable {

    private static final long serialVersionUID = 1L;

    @Schema(description = "用户ID")
    private String userId;

    @Schema(description = "登录账号")
    private String userAccount;

    @Schema(description = "文件数")
    private Integer fileCount;

    @Schema(description = "文件摘要")
    private String fileSummary;

    @Schema(description = "能力编码")
    private String abilityCode;
}
