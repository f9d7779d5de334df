/*
 * Tallies the outcome of a batch import item by item and is returned as the response. The
 * constructor starts every counter at zero so incSuccess, incSkipped and incFailed can increment
 * boxed Integers directly. A success also records the new document id and a failure records index,
 * storeKey and reason, while a skip records nothing beyond the count. totalRequested is not
 * touched by these methods and must be set by the caller.
 */
package com.weldanex.index.dto.personal;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.ArrayList;
import java.util.List;

/**
 * ofd-user-operations 批量入馆结果。
 */
@Schema(description = "ofd-user-operations 批量入馆结果")
public class PersonalDocImportFromOperationsResultVO {

    @Schema(description = "请求传入的总条目数")
    private Integer totalRequested;

    @Schema(description = "成功入馆的条目数")
    private Integer successCount;

    @Schema(description = "因已存在（同 user_id + folder_id + store_key 唯一约束）被跳过的条目数")
    private Integer skippedCount;

    @Schema(description = "失败条目数")
    private Integer failedCount;

    @Schema(description = "成功入馆生成的 personal_doc.id 列表（与请求顺序不一定一致）")
    private List<Long> successDocIds = new ArrayList<>();

    @Schema(description = "失败详情")
    private List<FailureItem> failures = new ArrayList<>();

    /**
     * Without these zeros the first ++ on a null Integer would throw NullPointerException during
     * unboxing.
     */
    public PersonalDocImportFromOperationsResultVO() {
        this.totalRequested = 0;
        this.successCount   = 0;
        this.skippedCount   = 0;
        this.failedCount    = 0;
    }

    /**
     * successCount matches successDocIds.size() only while counts change through this method and
     * not through the setters.
     */
    public void incSuccess(Long docId) {
        this.successCount++;
        this.successDocIds.add(docId);
    }

    public void incSkipped() {
        this.skippedCount++;
    }

    /**
     * idx is the zero-based position in the request, so a failure at the third item records 2.
     */
    public void incFailed(Integer idx, String storeKey, String reason) {
        this.failedCount++;
        this.failures.add(new FailureItem(idx, storeKey, reason));
    }

    public Integer getTotalRequested()              { return totalRequested; }
    public void setTotalRequested(Integer v)        { this.totalRequested = v; }
    public Integer getSuccessCount()                { return successCount; }
    public void setSuccessCount(Integer v)          { this.successCount = v; }
    public Integer getSkippedCount()                { return skippedCount; }
    public void setSkippedCount(Integer v)          { this.skippedCount = v; }
    public Integer getFailedCount()                 { return failedCount; }
    public void setFailedCount(Integer v)           { this.failedCount = v; }
    public List<Long> getSuccessDocIds()            { return successDocIds; }
    /**
     * Replacing a list or count with null makes the next matching inc call throw
     * NullPointerException.
     */
    public void setSuccessDocIds(List<Long> v)      { this.successDocIds = v; }
    public List<FailureItem> getFailures()          { return failures; }
    public void setFailures(List<FailureItem> v)    { this.failures = v; }

    /**
     * One failed entry; the no-argument constructor and setters let a JSON mapper rebuild it, and
     * the three-argument one is what incFailed uses.
     */
    public static class FailureItem {

        @Schema(description = "请求数组下标（0 起）")
        private Integer index;

        @Schema(description = "对应 storeKey，用于定位哪条失败")
        private String storeKey;

        @Schema(description = "失败原因")
        private String reason;

        public FailureItem() {}
        public FailureItem(Integer index, String storeKey, String reason) {
            this.index    = index;
            this.storeKey = storeKey;
            this.reason   = reason;
        }
        public Integer getIndex()             { return index; }
        public void setIndex(Integer v)       { this.index = v; }
        public String getStoreKey()           { return storeKey; }
        public void setStoreKey(String v)     { this.storeKey = v; }
        public String getReason()             { return reason; }
        public void setReason(String v)       { this.reason = v; }
    }
}
