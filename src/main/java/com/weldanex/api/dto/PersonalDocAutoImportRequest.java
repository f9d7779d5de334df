/*
 * Carries one auto-import call: the owning user, a fallback record ID, the target folder and the
 * list of items to import.
 */
package com.weldanex.api.dto;

import io.swagger.v3.oas.annotations.media.Schema;

import lombok.Data;
import lombok.NoArgsConstructor;

import java.io.Serializable;
import java.util.List;

/**
 * 文档处理服务在能力执行成功后发起的自动入馆请求。
 */
@Schema(description = "自动入馆请求")
@Data
@NoArgsConstructor
public class PersonalDocAutoImportRequest implements Serializable {

    private static final long serialVersionUID = 1L;

    @Schema(description = "用户ID")
    private String userId;

    @Schema(description = "操作记录ID（条目未给时用于补齐）")
    private String recordId;

    /**
     * Boxed Long, so null is a valid value and stands for the root folder.
     */
    @Schema(description = "目标文件夹ID，空为根目录")
    private Long folderId;

    @Schema(description = "入馆条目")
    private List<PersonalDocAutoImportItemDTO> items;
}
