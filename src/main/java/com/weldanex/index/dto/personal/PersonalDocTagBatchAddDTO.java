/*
 * Request to tag many documents at once. Every doc ID is paired with every tag, so 3 documents and
 * 2 tags give 6 pairings before existing pairs are skipped. Both lists must be non-empty and
 * size-bounded. @Valid cascades into each TagItem, so a blank code also fails the whole request.
 */
package com.weldanex.index.dto.personal;

import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.fasterxml.jackson.databind.ser.std.ToStringSerializer;
import com.weldanex.index.constant.PersonalConstants;

import io.swagger.v3.oas.annotations.media.Schema;
import jakarta.validation.Valid;
import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.NotEmpty;
import jakarta.validation.constraints.Size;
import lombok.Data;

import java.util.List;

/** 批量给文档打标签请求体：docIds × tags 全组合，已存在的组合跳过。 */
@Data
@Schema(description = "批量打标签请求")
public class PersonalDocTagBatchAddDTO {

    /**
     * 每个 ID 以 JSON 字符串输出，避免超过 2^53 的 ID 在 JavaScript 中丢精度。
     */
    @NotEmpty(message = "文档ID列表不能为空")
    @Size(max = PersonalConstants.BATCH_TAG_DOC_MAX, message = "单次最多 100 份文档")
    @JsonSerialize(contentUsing = ToStringSerializer.class)
    @Schema(description = "文档ID列表（1~100）")
    private List<Long> docIds;

    /**
     * 与批量移除一致，单次 1~50 个标签。
     */
    @Valid
    @NotEmpty(message = "标签列表不能为空")
    @Size(max = 50, message = "单次最多 50 个标签")
    @Schema(description = "标签列表（1~50）")
    private List<TagItem> tags;

    /**
     * 标签项。code 以 P_{userId}_ 开头为个人标签（name 必填，color 缺省用默认色）；
     * 其余为系统标签，须在系统标签字典中存在，name/color 缺省时取字典值。
     */
    @Data
    @Schema(description = "标签项")
    public static class TagItem {

        @NotBlank(message = "标签编码不能为空")
        @Schema(description = "标签编码；个人标签为 P_{userId}_xxx")
        private String code;

        @Schema(description = "标签名称（个人标签必填）")
        private String name;

        @Schema(description = "标签颜色")
        private String color;
    }
}
