/*
 * Carries one page of Elasticsearch hits along with the paging inputs and keyword that produced
 * it.
 */
package com.weldanex.index.dto;

import io.swagger.v3.oas.annotations.media.Schema;

import lombok.Data;

import java.util.List;
import java.util.Map;

/**
 * ES文档分页结果VO
 */
@Data
@Schema(description = "ES文档分页结果（按创建时间倒序）")
public class EsDocPageVO {

    @Schema(description = "命中总数")
    private Long total;

    /**
     * The page is 1-based, so page 1 holds the first size hits.
     */
    @Schema(description = "页码（从1开始）")
    private Integer page;

    @Schema(description = "每页条数")
    private Integer size;

    @Schema(description = "查询关键字，未传时为空")
    private String keyword;

    /**
     * Each element is a raw _source map, so keys match the index mapping rather than any Java
     * type.
     */
    @Schema(description = "文档列表，元素为 ES _source（含 docId 字段）")
    private List<Map<String, Object>> list;
}
