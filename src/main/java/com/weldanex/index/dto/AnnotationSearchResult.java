package com.weldanex.index.dto;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * 批注搜索分页结果
 *
 * @param <T> 数据项类型
 */
@NoArgsConstructor
@AllArgsConstructor
@Builder
@Getter
@Setter
public class AnnotationSearchResult<T> {

    /**
     * 匹配总数
     */
    private long total;

    /**
     * 当前页码
     */
    private int page;

    /**
     * 每页大小
     */
    private int size;

    /**
     * 查询结果列表
     */
    private List<T> hits;
}
