/*
 * Holds the archive statistics returned for one dimension: a running total, plus per-category,
 * per-department, personal and trend breakdowns. Instances are normally made with the nested
 * builder. You set any subset of fields on it, then call build(), which copies each field across
 * in one step. Getters and setters read and write the same fields directly, with no validation or
 * defensive copying.
 */
package com.weldanex.index.dto;

import java.io.Serializable;
import java.util.List;

/**
 * 归档统计结果视图对象。
 */
public class ArchiveStatsVO implements Serializable {

    /**
     * A fixed serial version, so serialized forms stay compatible while the field layout matches.
     */
    private static final long serialVersionUID = 1L;

    /**
     * 统计维度
     */
    private String dimension;

    /**
     * 累计归档总数
     */
    private long totalArchived;

    /**
     * 按门类统计
     */
    private List<CategoryStatItem> categoryStats;

    /**
     * 按部门统计
     */
    private List<DeptStatItem> deptStats;

    /**
     * 个人统计
     */
    private PersonalStatItem personalStats;

    /**
     * 归档趋势
     */
    private List<TrendItem> recentTrend;

    //--- Builder 手写 --

    public static ArchiveStatsVOBuilder builder() {
        // Each call returns a fresh, empty builder, so state set on one builder never leaks into
        // another.
        return new ArchiveStatsVOBuilder();
    }

    // --- Getters / Setters ---

    public String getDimension() {
        return dimension;
    }

    public void setDimension(String dimension) {
        this.dimension = dimension;
    }

    public long getTotalArchived() {
        return totalArchived;
    }

    public void setTotalArchived(long totalArchived) {
        this.totalArchived = totalArchived;
    }

    public List<CategoryStatItem> getCategoryStats() {
        return categoryStats;
    }

    public void setCategoryStats(List<CategoryStatItem> categoryStats) {
        this.categoryStats = categoryStats;
    }

    public List<DeptStatItem> getDeptStats() {
        return deptStats;
    }

    public void setDeptStats(List<DeptStatItem> deptStats) {
        this.deptStats = deptStats;
    }

    public PersonalStatItem getPersonalStats() {
        return personalStats;
    }

    public void setPersonalStats(PersonalStatItem personalStats) {
        this.personalStats = personalStats;
    }

    public List<TrendItem> getRecentTrend() {
        return recentTrend;
    }

    public void setRecentTrend(List<TrendItem> recentTrend) {
        this.recentTrend = recentTrend;
    }

    /**
     * Each setter stores its argument and returns this, so calls can be chained. Setting the same
     * field twice keeps only the last value.
     */
    public static class ArchiveStatsVOBuilder {
        private String dimension;
        /**
         * A primitive long, so a builder that never calls totalArchived() produces 0 rather than
         * null. The other fields are left null.
         */
        private long totalArchived;
        private List<CategoryStatItem> categoryStats;
        private List<DeptStatItem> deptStats;
        private PersonalStatItem personalStats;
        private List<TrendItem> recentTrend;

        public ArchiveStatsVOBuilder dimension(String dimension) {
            this.dimension = dimension;
            return this;
        }
        public ArchiveStatsVOBuilder totalArchived(long totalArchived) {
            this.totalArchived = totalArchived;
            return this;
        }
        public ArchiveStatsVOBuilder categoryStats(List<CategoryStatItem> categoryStats) {
            this.categoryStats = categoryStats;
            return this;
        }
        public ArchiveStatsVOBuilder deptStats(List<DeptStatItem> deptStats) {
            this.deptStats = deptStats;
            return this;
        }
        public ArchiveStatsVOBuilder personalStats(PersonalStatItem personalStats) {
            this.personalStats = personalStats;
            return this;
        }
        public ArchiveStatsVOBuilder recentTrend(List<TrendItem> recentTrend) {
            this.recentTrend = recentTrend;
            return this;
        }
        /**
         * Assigns the lists and the personal item by reference, so later changes to a list passed
         * in show up in the built object. The builder can be reused, with each call yielding a
         * separate object.
         */
        public ArchiveStatsVO build() {
            ArchiveStatsVO vo = new ArchiveStatsVO();
            vo.dimension = this.dimension;
            vo.totalArchived = this.totalArchived;
            vo.categoryStats = this.categoryStats;
            vo.deptStats = this.deptStats;
            vo.personalStats = this.personalStats;
            vo.recentTrend = this.recentTrend;
            return vo;
        }
    }
}
