/*
 * Binds query parameters for paging through tags. Null filters add no condition, and page and
 * pageSize start at 1 and 10.
 */
package com.weldanex.index.dto;

import io.swagger.v3.oas.annotations.media.Schema;
import lombok.Data;

/**
 * 标签分页查询条件（query 参数绑定）。
 * tagCode、tagName 模糊匹配；tagCategory、isSystem 精确匹配；为空的条件不参与过滤。
 */
@Data
@Schema(description = "标签分页查询条件")
public class FilesTagQueryRequest {

    /**
     * Code and name are matched partly; category and the system flag must match exactly.
     */
    @Schema(description = "标签编码（模糊）")
    private String tagCode;

    @Schema(description = "标签名称（模糊）")
    private String tagName;

    @Schema(description = "标签分类（精确）")
    private String tagCategory;

    /**
     * A null value here means system and non-system tags are both returned.
     */
    @Schema(description = "是否系统标签（精确）")
    private Boolean isSystem;

    /** 页码从 1 开始；未传时为 1 */
    @Schema(description = "页码（从 1 开始）", defaultValue = "1")
    private Integer page = 1;

    /** 未传时为 10 */
    @Schema(description = "每页条数", defaultValue = "10")
    private Integer pageSize = 10;
}
