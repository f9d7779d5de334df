/*
 * Accepts one file ID, a list of file IDs, or both, together with the tag IDs to apply.
 * getAllFileIds merges the file IDs into one ordered list without duplicates.
 */
package com.weldanex.index.dto;

import com.fasterxml.jackson.annotation.JsonIgnore;

import io.swagger.v3.oas.annotations.media.Schema;
import lombok.Data;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

/**
 * 批量文件标签请求：单文件批量标签传 fileId，批量文件批量标签传 fileIds，两者可同时传。
 * 空列表的校验由控制器完成（返回 40001）。
 */
@Data
@Schema(description = "批量文件标签请求")
public class FileTagBatchRequest {

    @Schema(description = "单个文件ID（单文件批量标签）")
    private Long fileId;

    @Schema(description = "文件ID列表（批量文件批量标签）")
    private List<Long> fileIds;

    /**
     * Tag IDs are not merged or deduplicated here.
     */
    @Schema(description = "标签ID列表")
    private List<Long> tagIds;

    /**
     * 合并 fileId 与 fileIds，去掉 null 与重复项并保持顺序；都未传时返回空列表，从不返回 null。
     */
    @JsonIgnore
    public List<Long> getAllFileIds() {
        // A LinkedHashSet keeps first-seen order and drops repeats. For example, fileId 5 with
        // fileIds [3, 5, null, 3] gives [5, 3].
        Set<Long> all = new LinkedHashSet<>();
        if (fileId != null) {
            all.add(fileId);
        }
        // Null entries in the list are skipped.
        if (fileIds != null) {
            fileIds.stream().filter(Objects::nonNull).forEach(all::add);
        }
        // Copies into a new list, so changing the result does not affect the request.
        return new ArrayList<>(all);
    }
}
