package com.weldanex.index.dto;

/**
 * 跨文档批注检索请求。
 */
public class AnnotationSearchRequest {
}
