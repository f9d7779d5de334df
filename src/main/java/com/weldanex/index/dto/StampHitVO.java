package com.weldanex.index.dto;

/**
 * 印章检索命中项。
 */
public class StampHitVO {
}
