package com.weldanex.index.dto;

/**
 * 标注区域坐标（页面坐标系）。
 */
public class BboxVO {
}
