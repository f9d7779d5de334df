package com.weldanex.index.dto;

/**
 * 文档一页下的全部批注（按页分组）。
 */
public class PageAnnotationsVO {
}
