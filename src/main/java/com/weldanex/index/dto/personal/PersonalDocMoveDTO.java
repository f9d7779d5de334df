/*
 * Request body naming documents to move and the folder to move them into. Validation requires a
 * non-empty docIds list no longer than the batch limit in PersonalConstants and a non-null
 * targetFolderId, and Jackson writes the ids out as strings. equals and hashCode compare
 * targetFolderId and then docIds.
 */
package com.weldanex.index.dto.personal;

import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.fasterxml.jackson.databind.ser.std.ToStringSerializer;
import com.weldanex.index.constant.PersonalConstants;

import jakarta.validation.constraints.NotEmpty;
import jakarta.validation.constraints.NotNull;
import jakarta.validation.constraints.Size;

import java.util.List;

/**
 * 移动文档到目标目录请求。
 * docIds 最多 100 份。
 */
public class PersonalDocMoveDTO {

    @NotEmpty(message = "文档ID列表不能为空")
    @Size(max = PersonalConstants.BATCH_DOC_MOVE_MAX, message = "单次移动最多 100 份")
    @JsonSerialize(contentUsing = ToStringSerializer.class)
    private List<Long> docIds;

    /**
     * Only nullness is checked, so 0 or a negative id passes validation.
     */
    @NotNull(message = "目标目录ID不能为空")
    @JsonSerialize(using = ToStringSerializer.class)
    private Long targetFolderId;

    public List<Long> getDocIds() { return docIds; }
    public Long getTargetFolderId() { return targetFolderId; }

    public void setDocIds(final List<Long> docIds) { this.docIds = docIds; }
    public void setTargetFolderId(final Long targetFolderId) { this.targetFolderId = targetFolderId; }

    @Override
    public boolean equals(final Object o) {
        if (o == this) return true;
        if (!(o instanceof PersonalDocMoveDTO)) return false;
        final PersonalDocMoveDTO other = (PersonalDocMoveDTO) o;
        // Deferring to other.canEqual keeps equality symmetric when a subclass overrides canEqual.
        if (!other.canEqual(this)) return false;
        final java.lang.Object this$targetFolderId = this.getTargetFolderId();
        final java.lang.Object other$targetFolderId = other.getTargetFolderId();
        if (this$targetFolderId == null ? other$targetFolderId != null : !this$targetFolderId.equals(other$targetFolderId)) return false;
        final java.lang.Object this$docIds = this.getDocIds();
        final java.lang.Object other$docIds = other.getDocIds();
        // docIds compare as ordered lists, so the same ids in another order are unequal.
        if (this$docIds == null ? other$docIds != null : !this$docIds.equals(other$docIds)) return false;
        return true;
    }

    protected boolean canEqual(final Object other) { return other instanceof PersonalDocMoveDTO; }

    /**
     * Starting from 1, each field adds as result * 59 + hash, with 43 for null; two null fields
     * give 102 and then 6061.
     */
    @Override
    public int hashCode() {
        final int PRIME = 59;
        int result = 1;
        final java.lang.Object $targetFolderId = this.getTargetFolderId();
        result = result * PRIME + ($targetFolderId == null ? 43 : $targetFolderId.hashCode());
        final java.lang.Object $docIds = this.getDocIds();
        result = result * PRIME + ($docIds == null ? 43 : $docIds.hashCode());
        return result;
    }

    @Override
    public java.lang.String toString() {
        return "PersonalDocMoveDTO(docIds=" + this.getDocIds() + ", targetFolderId=" + this.getTargetFolderId() + ")";
    }
}
