/*
 * One row of the per-category statistics: the category code, its display label and the number of
 * documents in it.
 */
package com.weldanex.index.dto;

import java.io.Serializable;

/**
 * 按门类统计项。
 *
 */
public class CategoryStatItem implements Serializable {

    private static final long serialVersionUID = 1L;

    /** 门类编码 */
    private String docCategory;

    /** 门类名称 */
    private String docCategoryLabel;

    /** 文档数量 */
    private long count;

    /**
     * Leaves both strings null and the count at 0, for callers that fill fields through setters.
     */
    public CategoryStatItem() {
    }

    /**
     * Builds a complete row in one call, in the order code, label, count.
     */
    public CategoryStatItem(String docCategory, String docCategoryLabel, long count) {
        this.docCategory = docCategory;
        this.docCategoryLabel = docCategoryLabel;
        this.count = count;
    }

    public String getDocCategory() {
        return docCategory;
    }

    public void setDocCategory(String docCategory) {
        this.docCategory = docCategory;
    }

    public String getDocCategoryLabel() {
        return docCategoryLabel;
    }

    public void setDocCategoryLabel(String docCategoryLabel) {
        this.docCategoryLabel = docCategoryLabel;
    }

    public long getCount() {
        return count;
    }

    public void setCount(long count) {
        this.count = count;
    }
}
