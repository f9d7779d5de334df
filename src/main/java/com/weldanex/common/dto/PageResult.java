/*
 * Is one page of results with its total count, page number and page size. It is built through of()
 * and read through getters, with no setters.
 */
package com.weldanex.common.dto;

import java.util.List;

/**
 * 分页结果：{@code {total, pageNum, pageSize, records}}。
 *
 * @param <T> 记录类型
 */
public class PageResult<T> {

    /** 总记录数 */
    private long total;

    /** 当前页码 */
    private long pageNum;

    /** 每页条数 */
    private long pageSize;

    /** 当前页记录 */
    private List<T> records;

    public PageResult() {
    }

    /**
     * Stores the list as given without copying, so records may be null. Nothing checks that total,
     * pageNum and pageSize agree with each other or with records.
     */
    public static <T> PageResult<T> of(long total, long pageNum, long pageSize, List<T> records) {
        PageResult<T> result = new PageResult<>();
        result.total = total;
        result.pageNum = pageNum;
        result.pageSize = pageSize;
        result.records = records;
        return result;
    }

    public long getTotal() {
        return total;
    }

    public long getPageNum() {
        return pageNum;
    }

    public long getPageSize() {
        return pageSize;
    }

    public List<T> getRecords() {
        return records;
    }
}
