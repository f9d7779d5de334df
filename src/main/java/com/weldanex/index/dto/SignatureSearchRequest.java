package com.weldanex.index.dto;

/**
 * 跨文档签名检索请求。
 */
public class SignatureSearchRequest {
}
