/*
 * Holds one statistics row per file type: how many files of that type and their combined size.
 */
package com.weldanex.index.dto;

import io.swagger.v3.oas.annotations.media.Schema;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.io.Serializable;

/**
 * 按文件类型统计项。
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
@Schema(description = "文件类型统计")
public class FileTypeStatVO implements Serializable {

    /**
     * Fixed version ID so serialized instances stay compatible while the fields are unchanged.
     */
    private static final long serialVersionUID = 1L;

    @Schema(description = "文件类型")
    private String fileType;

    @Schema(description = "文件数")
    private Long fileCount;

    /**
     * The sum of file sizes in bytes; a Long, so it can be null when unset.
     */
    @Schema(description = "总大小（字节）")
    private Long totalSize;
}
