/*
 * Reports the result of removing tags from several files in one batch, as a success flag together
 * with the submitted file and tag counts.
 */
package com.weldanex.index.dto;

import java.io.Serializable;

/**
 * 批量删除标签结果响应对象。
 *
 */
public class BatchRemoveTagResultVO implements Serializable {

    /**
     * Fixed serial version for serialized compatibility.
     */
    private static final long serialVersionUID = 1L;

    /** 是否成功。 */
    private Boolean success;

    /** 提交的目标档条数。 */
    private Integer totalFiles;

    /** 提交的标签数。 */
    private Integer totalTags;

    /**
     * Boxed Boolean, so it returns null when never set. Unboxing it in a condition would then
     * throw.
     */
    public Boolean getSuccess() {
        return success;
    }

    public void setSuccess(Boolean success) {
        this.success = success;
    }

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
}
