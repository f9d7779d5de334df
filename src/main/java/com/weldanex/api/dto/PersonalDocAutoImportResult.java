/*
 * Summarises a batch auto-import with counts of requested, succeeded, skipped and failed items,
 * the IDs of the created documents and one entry per failure. Counters start at zero and lists
 * start empty, so a new result is already a valid all-zero answer. Callers can also add to the
 * lists without null checks.
 */
package com.weldanex.api.dto;

import io.swagger.v3.oas.annotations.media.Schema;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 操作结果自动入馆结果。
 */
@Schema(description = "自动入馆结果")
@Data
@NoArgsConstructor
public class PersonalDocAutoImportResult implements Serializable {

    private static final long serialVersionUID = 1L;

    @Schema(description = "请求条目数")
    private Integer totalRequested = 0;

    @Schema(description = "成功条目数")
    private Integer successCount = 0;

    @Schema(description = "已存在被跳过的条目数")
    private Integer skippedCount = 0;

    @Schema(description = "失败条目数")
    private Integer failedCount = 0;

    @Schema(description = "成功入馆的个人文档ID")
    private List<Long> successDocIds = new ArrayList<>();

    @Schema(description = "失败详情")
    private List<FailureEntry> failures = new ArrayList<>();

    /**
     * 失败条目
     */
    @Data
    @NoArgsConstructor
    @AllArgsConstructor
    public static class FailureEntry implements Serializable {

        /**
         * Each entry identifies the item by store key and file name and gives a reason, and the
         * all-args constructor takes them in that order.
         */
        private static final long serialVersionUID = 1L;

        @Schema(description = "存储 Key")
        private String storeKey;

        @Schema(description = "文件名称")
        private String fileName;

        @Schema(description = "失败原因")
        private String reason;
    }
}
