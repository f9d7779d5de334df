package com.weldanex.index.dto;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * 批注覆盖缺口报告视图对象。
 *
 * <p>将文档按批注覆盖完整度分为四组：
 * <ul>
 *   <li>noContentExtracted — 内容未抽取</li>
 *   <li>noAnnotations     — 已抽取内容但批注为空</li>
 *   <li>partialAnnotation — 部分类型覆盖（有但不全）</li>
 *   <li>complete          — 全部类型均已覆盖</li>
 * </ul>
 *
 */
@NoArgsConstructor
@AllArgsConstructor
@Builder
@Getter
@Setter
public class AnnotationGapReportVO {

    /**
     * 内容未抽取的文档。
     */
    private List<DocGapVO> noContentExtracted;

    /**
     * 已抽取内容但 annotations 为空的文档。
     */
    private List<DocGapVO> noAnnotations;

    /**
     * 部分类型覆盖（有 annotations 但未覆盖全部类型）的文档。
     */
    private List<DocGapVO> partialAnnotation;

    /**
     * 全部类型均已覆盖的文档。
     */
    private List<DocGapVO> complete;
}
