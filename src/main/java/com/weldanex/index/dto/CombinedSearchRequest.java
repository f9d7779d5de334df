package com.weldanex.index.dto;

/**
 * 组合检索（印章 + 签名 + 批注）请求。
 */
public class CombinedSearchRequest {
}
