/*
 * Request to prepare access to one document or a batch, with an optional action.
 */
package com.weldanex.api.dto;

import io.swagger.v3.oas.annotations.media.Schema;

import lombok.Data;
import lombok.NoArgsConstructor;

import java.io.Serializable;
import java.util.List;

/**
 * 文档准备（访问控制）请求：docId 与 docIdList 至少给一个。
 */
@Schema(description = "文档准备请求")
@Data
@NoArgsConstructor
public class DocPrepareRequest implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * No validation annotation enforces the one-of rule between docId and docIdList.
     */
    @Schema(description = "文档ID（fileId 或存储 Key）")
    private String docId;

    @Schema(description = "文档ID列表")
    private List<String> docIdList;

    /**
     * Matched to docIdList by position, so both lists should be the same length; nothing here
     * checks that.
     */
    @Schema(description = "文档名称列表（与 docIdList 对应）")
    private List<String> docNameList;

    @Schema(description = "操作：DOC_VIEW（默认）/VIEW/DOWNLOAD")
    private String action;
}
