package com.weldanex.index.dto;

/**
 * 批注检索命中文档中的一页及其匹配批注。
 */
public class PageAnnotationVO {
}
