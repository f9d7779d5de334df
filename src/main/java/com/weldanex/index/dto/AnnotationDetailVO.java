package com.weldanex.index.dto;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * 标注详情视图对象
 *
 */
@NoArgsConstructor
@AllArgsConstructor
@Builder
@Getter
@Setter
public class AnnotationDetailVO {

    /**
     * 标注ID
     */
    private Long id;

    /**
     * 标注类型
     */
    private String type;

    /**
     * 子类
     */
    private String subtype;

    /**
     * 标注文字
     */
    private String text;

    /**
     * 创建者姓名
     */
    private String creatorName;

    /**
     * 创建者部门
     */
    private String creatorDept;

    /**
     * 标注区域
     */
    private BboxVO bbox;

    /**
     * 标注颜色
     */
    private String color;

    /**
     * 是否可见
     */
    private Boolean isVisible;

    /**
     * 创建时间
     */
    private String createTime;
}
