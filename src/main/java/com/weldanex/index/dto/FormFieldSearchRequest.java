package com.weldanex.index.dto;

/**
 * 跨文档表单字段检索请求。
 */
public class FormFieldSearchRequest {
}
