/*
 * Names the documents and tag codes for one bulk tag removal; both lists must be non-empty and are
 * size-capped.
 */
package com.weldanex.index.dto.personal;

import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.fasterxml.jackson.databind.ser.std.ToStringSerializer;
import com.weldanex.index.constant.PersonalConstants;

import jakarta.validation.constraints.NotEmpty;
import jakarta.validation.constraints.Size;

import lombok.Data;

import java.util.List;

/** 批量移除文档标签请求体。 */
@Data
public class PersonalDocTagBatchRemoveDTO {

    /**
     * The cap comes from PersonalConstants.BATCH_TAG_DOC_MAX, and each ID is written to JSON as a
     * string.
     */
    @NotEmpty(message = "文档ID列表不能为空")
    @Size(max = PersonalConstants.BATCH_TAG_DOC_MAX, message = "单次最多 100 份文档")
    @JsonSerialize(contentUsing = ToStringSerializer.class)
    private List<Long> docIds;

    @NotEmpty(message = "标签编码列表不能为空")
    @Size(max = 50, message = "单次最多 50 个标签")
    private List<String> tagCodes;
}
