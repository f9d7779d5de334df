package com.weldanex.index.dto;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * 批注搜索命中项视图对象
 *
 * <p>代表一个匹配的文档及其下所有匹配页的批注。
 */
@NoArgsConstructor
@AllArgsConstructor
@Builder
@Getter
@Setter
public class AnnotationHitVO {

    /**
     * 文档ID
     */
    private String docId;

    /**
     * 文档标题
     */
    private String docTitle;

    /**
     * 文档编号
     */
    private String docCode;

    /**
     * 匹配的页码批注列表
     */
    private List<PageAnnotationVO> pages;

    /**
     * 匹配相关性评分
     */
    private Float score;
}
