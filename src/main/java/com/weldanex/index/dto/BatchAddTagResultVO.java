/*
 * Reports the outcome of adding tags to several files in one batch. It holds the submitted file
 * and tag counts, how many file-tag pairs were added or skipped as already present, and which tag
 * IDs could not be found.
 */
package com.weldanex.index.dto;

import java.io.Serializable;
import java.util.List;

/**
 * 批量打标结果视图。
 *
 */
public class BatchAddTagResultVO implements Serializable {

    /**
     * Fixed serial version for serialized compatibility.
     */
    private static final long serialVersionUID = 1L;

    /** 提交的目标档条数。 */
    private Integer totalFiles;

    /** 提交的标签数。 */
    private Integer totalTags;

    /** 实际新增的组合数。 */
    private Integer addedCount;

    /** 已存在跳过的组合数。 */
    private Integer skippedCount;

    /** 未找到的标签 ID 列表。 */
    private List<Long> notFoundTagIds;

    public Integer getTotalFiles() {
        return totalFiles;
    }

    public void setTotalFiles(Integer totalFiles) {
        this.totalFiles = totalFiles;
    }

    public Integer getTotalTags() {
        return totalTags;
    }

    public void setTotalTags(Integer totalTags) {
        this.totalTags = totalTags;
    }

    /**
     * Boxed counts, so any field left unset reads as null rather than 0. Callers must null-check
     * before doing arithmetic.
     */
    public Integer getAddedCount() {
        return addedCount;
    }

    public void setAddedCount(Integer addedCount) {
        this.addedCount = addedCount;
    }

    public Integer getSkippedCount() {
        return skippedCount;
    }

    public void setSkippedCount(Integer skippedCount) {
        this.skippedCount = skippedCount;
    }

    /**
     * Returns the stored list itself, so changes made through it alter this object.
     */
    public List<Long> getNotFoundTagIds() {
        return notFoundTagIds;
    }

    public void setNotFoundTagIds(List<Long> notFoundTagIds) {
        this.notFoundTagIds = notFoundTagIds;
    }
}
