package com.weldanex.index.dto.personal;

import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.fasterxml.jackson.databind.ser.std.ToStringSerializer;

import java.util.List;

/**
 * Result of a move request, reporting how many documents were updated and how many were skipped,
 * along with the skipped ids. All three fields start null because no constructor or initializer
 * sets them, so the code that fills the result must set each one. Jackson writes each skipped id
 * as a string. equals, hashCode and toString cover the same three fields in the same order.
 */
public class PersonalDocMoveResultVO {
    private Integer updatedCount;
    /**
     * Nothing here keeps skippedCount equal to skippedIds.size(); the two are set independently.
     */
    private Integer skippedCount;
    /**
     * 被跳过的 docIds。
     */
    @JsonSerialize(contentUsing = ToStringSerializer.class)
    private List<Long> skippedIds;

    public Integer getUpdatedCount() { return updatedCount; }
    public Integer getSkippedCount() { return skippedCount; }
    public List<Long> getSkippedIds() { return skippedIds; }

    /**
     * Setters store what they are given, including null and the caller's own list instance.
     */
    public void setUpdatedCount(final Integer updatedCount) { this.updatedCount = updatedCount; }
    public void setSkippedCount(final Integer skippedCount) { this.skippedCount = skippedCount; }
    public void setSkippedIds(final List<Long> skippedIds) { this.skippedIds = skippedIds; }

    @Override
    public boolean equals(final Object o) {
        if (o == this) return true;
        if (!(o instanceof PersonalDocMoveResultVO)) return false;
        final PersonalDocMoveResultVO other = (PersonalDocMoveResultVO) o;
        // other.canEqual(this) lets a subclass opt out of equality so the relation stays
        // symmetric.
        if (!other.canEqual(this)) return false;
        final java.lang.Object this$updatedCount = this.getUpdatedCount();
        final java.lang.Object other$updatedCount = other.getUpdatedCount();
        if (this$updatedCount == null ? other$updatedCount != null : !this$updatedCount.equals(other$updatedCount)) return false;
        final java.lang.Object this$skippedCount = this.getSkippedCount();
        final java.lang.Object other$skippedCount = other.getSkippedCount();
        if (this$skippedCount == null ? other$skippedCount != null : !this$skippedCount.equals(other$skippedCount)) return false;
        final java.lang.Object this$skippedIds = this.getSkippedIds();
        final java.lang.Object other$skippedIds = other.getSkippedIds();
        // List order matters: skipped ids [3, 5] and [5, 3] make the results unequal.
        if (this$skippedIds == null ? other$skippedIds != null : !this$skippedIds.equals(other$skippedIds)) return false;
        return true;
    }

    protected boolean canEqual(final Object other) { return other instanceof PersonalDocMoveResultVO; }

    /**
     * Mixes fields with multiplier 59 and 43 for null; a fresh instance with all three fields null
     * hashes to 357642.
     */
    @Override
    public int hashCode() {
        final int PRIME = 59;
        int result = 1;
        final java.lang.Object $updatedCount = this.getUpdatedCount();
        result = result * PRIME + ($updatedCount == null ? 43 : $updatedCount.hashCode());
        final java.lang.Object $skippedCount = this.getSkippedCount();
        result = result * PRIME + ($skippedCount == null ? 43 : $skippedCount.hashCode());
        final java.lang.Object $skippedIds = this.getSkippedIds();
        result = result * PRIME + ($skippedIds == null ? 43 : $skippedIds.hashCode());
        return result;
    }

    @Override
    public java.lang.String toString() {
        return "PersonalDocMoveResultVO(updatedCount=" + this.getUpdatedCount() + ", skippedCount=" + this.getSkippedCount() + ", skippedIds=" + this.getSkippedIds() + ")";
    }
}
