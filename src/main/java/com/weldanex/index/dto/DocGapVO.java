package com.weldanex.index.dto;

/**
 * 批注覆盖缺口报告中的一份文档。
 */
public class DocGapVO {
}
