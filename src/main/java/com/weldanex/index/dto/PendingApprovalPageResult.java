package com.weldanex.index.dto;

/**
 * 待签名列表分页结果。
 */
public class PendingApprovalPageResult {
}
