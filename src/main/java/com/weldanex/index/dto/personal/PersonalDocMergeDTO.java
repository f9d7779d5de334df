/*
 * Request body for reading several documents of one folder as a single merged document. Field
 * initializers supply the folder and the catalog and watermark switches when the JSON omits them,
 * and bean validation bounds docIds between the limits in PersonalConstants. Jackson writes
 * folderId and each docIds element as strings through ToStringSerializer, which keeps large Long
 * ids from losing precision in JavaScript numbers. equals, hashCode and toString all cover the
 * same five fields, with canEqual keeping equality symmetric for subclasses.
 */
package com.weldanex.index.dto.personal;

import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.fasterxml.jackson.databind.ser.std.ToStringSerializer;
import com.weldanex.index.constant.PersonalConstants;

import jakarta.validation.constraints.NotEmpty;
import jakarta.validation.constraints.Size;

import java.util.List;

/**
 * 合并阅读请求。
 * <p>
 * 用户在 folderId 指定的目录下多选多份文档进行合并阅读。
 */
public class PersonalDocMergeDTO {

    /** 当前所在目录（默认 0） */
    @JsonSerialize(using = ToStringSerializer.class)
    private Long folderId = 0L;

    /** 合并范围：2~50 份文档 */
    @NotEmpty(message = "文档ID列表不能为空")
    @Size(min = PersonalConstants.MERGE_DOC_MIN, max = PersonalConstants.MERGE_DOC_MAX, message = "合并文档数量必须 2~50")
    @JsonSerialize(contentUsing = ToStringSerializer.class)
    private List<Long> docIds;

    /** 可选：合并后文档显示名 */
    @Size(max = 500, message = "文件名不能超过 500 字符")
    private String mergedFileName;

    /** 是否生成目录；默认 true */
    private Boolean generateCatalog = true;

    /** 是否叠加水印；默认 true */
    private Boolean addWatermark = true;

    /**
     * Getters are plain field reads; getDocIds hands back the stored list itself, so changes the
     * caller makes to it show up in this object.
     */
    public Long getFolderId() { return folderId; }
    public List<Long> getDocIds() { return docIds; }
    public String getMergedFileName() { return mergedFileName; }
    public Boolean getGenerateCatalog() { return generateCatalog; }
    public Boolean getAddWatermark() { return addWatermark; }

    /**
     * An explicit JSON null reaches these setters and replaces the field initializers, so
     * generateCatalog or addWatermark can end up null rather than true.
     */
    public void setFolderId(final Long folderId) { this.folderId = folderId; }
    public void setDocIds(final List<Long> docIds) { this.docIds = docIds; }
    public void setMergedFileName(final String mergedFileName) { this.mergedFileName = mergedFileName; }
    public void setGenerateCatalog(final Boolean generateCatalog) { this.generateCatalog = generateCatalog; }
    public void setAddWatermark(final Boolean addWatermark) { this.addWatermark = addWatermark; }

    @Override
    public boolean equals(final Object o) {
        if (o == this) return true;
        if (!(o instanceof PersonalDocMergeDTO)) return false;
        final PersonalDocMergeDTO other = (PersonalDocMergeDTO) o;
        // Asking the other object's canEqual lets a subclass that overrides it refuse equality
        // with a plain instance, so a.equals(b) and b.equals(a) agree.
        if (!other.canEqual(this)) return false;
        final java.lang.Object this$folderId = this.getFolderId();
        final java.lang.Object other$folderId = other.getFolderId();
        if (this$folderId == null ? other$folderId != null : !this$folderId.equals(other$folderId)) return false;
        final java.lang.Object this$generateCatalog = this.getGenerateCatalog();
        final java.lang.Object other$generateCatalog = other.getGenerateCatalog();
        if (this$generateCatalog == null ? other$generateCatalog != null : !this$generateCatalog.equals(other$generateCatalog)) return false;
        final java.lang.Object this$addWatermark = this.getAddWatermark();
        final java.lang.Object other$addWatermark = other.getAddWatermark();
        if (this$addWatermark == null ? other$addWatermark != null : !this$addWatermark.equals(other$addWatermark)) return false;
        final java.lang.Object this$docIds = this.getDocIds();
        final java.lang.Object other$docIds = other.getDocIds();
        // List.equals compares in order, so docIds [1, 2] and [2, 1] make the requests unequal.
        if (this$docIds == null ? other$docIds != null : !this$docIds.equals(other$docIds)) return false;
        final java.lang.Object this$mergedFileName = this.getMergedFileName();
        final java.lang.Object other$mergedFileName = other.getMergedFileName();
        if (this$mergedFileName == null ? other$mergedFileName != null : !this$mergedFileName.equals(other$mergedFileName)) return false;
        return true;
    }

    protected boolean canEqual(final Object other) { return other instanceof PersonalDocMergeDTO; }

    /**
     * Folds each field into the result as result * 59 + hash, with 43 standing for null, in the
     * same field order equals checks; int overflow just wraps. With all five fields null the steps
     * run 102, 6061, 357642, 21100921, 1244954382.
     */
    @Override
    public int hashCode() {
        final int PRIME = 59;
        int result = 1;
        final java.lang.Object $folderId = this.getFolderId();
        result = result * PRIME + ($folderId == null ? 43 : $folderId.hashCode());
        final java.lang.Object $generateCatalog = this.getGenerateCatalog();
        result = result * PRIME + ($generateCatalog == null ? 43 : $generateCatalog.hashCode());
        final java.lang.Object $addWatermark = this.getAddWatermark();
        result = result * PRIME + ($addWatermark == null ? 43 : $addWatermark.hashCode());
        final java.lang.Object $docIds = this.getDocIds();
        result = result * PRIME + ($docIds == null ? 43 : $docIds.hashCode());
        final java.lang.Object $mergedFileName = this.getMergedFileName();
        result = result * PRIME + ($mergedFileName == null ? 43 : $mergedFileName.hashCode());
        return result;
    }

    /**
     * Prints every field, including the whole docIds list.
     */
    @Override
    public java.lang.String toString() {
        return "PersonalDocMergeDTO(folderId=" + this.getFolderId() + ", docIds=" + this.getDocIds() + ", mergedFileName=" + this.getMergedFileName() + ", generateCatalog=" + this.getGenerateCatalog() + ", addWatermark=" + this.getAddWatermark() + ")";
    }
}
