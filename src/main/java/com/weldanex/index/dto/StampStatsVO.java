package com.weldanex.index.dto;

/**
 * 印章使用统计项（按 groupBy 维度分组）。
 */
public class StampStatsVO {
}
