package com.weldanex.index.dto;

/**
 * 跨文档印章检索请求。
 */
public class StampSearchRequest {
}
