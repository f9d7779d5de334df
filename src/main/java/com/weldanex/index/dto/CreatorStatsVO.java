/*
 * Pairs a creator's name and department with a count. The values are filled by the constructor,
 * setters or builder and read back unchanged; the class is not Serializable.
 */
package com.weldanex.index.dto;

public class CreatorStatsVO {

    private String creatorName;
    private String creatorDept;
    /**
     * A Long, so counts above 2147483647 fit. Null marks a count that was never set, not zero.
     */
    private Long count;

    public CreatorStatsVO() {
    }

    /**
     * creatorName and creatorDept are both Strings, so swapping them at a call site compiles.
     * build() keeps name before department.
     */
    public CreatorStatsVO(String creatorName, String creatorDept, Long count) {
        this.creatorName = creatorName;
        this.creatorDept = creatorDept;
        this.count = count;
    }

    public String getCreatorName() {
        return creatorName;
    }

    public void setCreatorName(String creatorName) {
        this.creatorName = creatorName;
    }

    public String getCreatorDept() {
        return creatorDept;
    }

    public void setCreatorDept(String creatorDept) {
        this.creatorDept = creatorDept;
    }

    public Long getCount() {
        return count;
    }

    public void setCount(Long count) {
        this.count = count;
    }

    public static CreatorStatsVOBuilder builder() {
        return new CreatorStatsVOBuilder();
    }

    public static class CreatorStatsVOBuilder {
        private String creatorName;
        private String creatorDept;
        private Long count;

        public CreatorStatsVOBuilder creatorName(String creatorName) {
            this.creatorName = creatorName;
            return this;
        }

        public CreatorStatsVOBuilder creatorDept(String creatorDept) {
            this.creatorDept = creatorDept;
            return this;
        }

        public CreatorStatsVOBuilder count(Long count) {
            this.count = count;
            return this;
        }

        /**
         * Each call returns a new instance from the builder's current values, and unset fields
         * come out null.
         */
        public CreatorStatsVO build() {
            return new CreatorStatsVO(creatorName, creatorDept, count);
        }
    }
}
