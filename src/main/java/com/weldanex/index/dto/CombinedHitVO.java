/*
 * Holds one search hit: a document's id, title, code and category, plus its annotation counts
 * split into total, stamps and signatures, the list of annotation creators and a score. The nested
 * builder gathers values, and build() hands them positionally to the all-arguments constructor;
 * setters allow later changes. Unlike ChainNodeVO, this class is not Serializable. No constructor
 * or method checks or computes any value.
 */
package com.weldanex.index.dto;

import java.util.List;

/**
 * 聚合检索结果VO
 * 说明：每条记录代表一个文档及其批注统计信息
 */
public class CombinedHitVO {

    private String docId;
    private String docTitle;
    private String docCode;
    private String docCategory;
    /**
     * Kept independently of stampCount and signatureCount. Nothing here derives it from them or
     * checks that, for example, 3 stamps and 2 signatures fit under a total of 5.
     */
    private Integer totalAnnotations;
    private Integer stampCount;
    private Integer signatureCount;
    /**
     * The constructor, setter and builder all store the caller's list by reference. Later changes
     * to that list show through getAnnotCreators().
     */
    private List<String> annotCreators;
    /**
     * A Float that may be null when no score was set, so code sorting by score must handle null
     * before unboxing.
     */
    private Float score;

    /**
     * Leaves every field null and pairs with the setters for bean-style population.
     */
    public CombinedHitVO() {}

    /**
     * The order is docId, docTitle, docCode and docCategory, then the three Integer counts. Any
     * two of the four Strings, or of the three Integers, can be swapped without a compile error,
     * so build() must keep this exact order.
     */
    public CombinedHitVO(String docId, String docTitle, String docCode, String docCategory,
                         Integer totalAnnotations, Integer stampCount, Integer signatureCount,
                         List<String> annotCreators, Float score) {
        this.docId = docId;
        this.docTitle = docTitle;
        this.docCode = docCode;
        this.docCategory = docCategory;
        this.totalAnnotations = totalAnnotations;
        this.stampCount = stampCount;
        this.signatureCount = signatureCount;
        this.annotCreators = annotCreators;
        this.score = score;
    }

    public String getDocId() {
        return docId;
    }

    public void setDocId(String docId) {
        this.docId = docId;
    }

    public String getDocTitle() {
        return docTitle;
    }

    public void setDocTitle(String docTitle) {
        this.docTitle = docTitle;
    }

    public String getDocCode() {
        return docCode;
    }

    public void setDocCode(String docCode) {
        this.docCode = docCode;
    }

    public String getDocCategory() {
        return docCategory;
    }

    public void setDocCategory(String docCategory) {
        this.docCategory = docCategory;
    }

    public Integer getTotalAnnotations() {
        return totalAnnotations;
    }

    public void setTotalAnnotations(Integer totalAnnotations) {
        this.totalAnnotations = totalAnnotations;
    }

    public Integer getStampCount() {
        return stampCount;
    }

    public void setStampCount(Integer stampCount) {
        this.stampCount = stampCount;
    }

    public Integer getSignatureCount() {
        return signatureCount;
    }

    public void setSignatureCount(Integer signatureCount) {
        this.signatureCount = signatureCount;
    }

    /**
     * Returns the stored list itself, not a copy, so a caller adding to it changes this hit.
     */
    public List<String> getAnnotCreators() {
        return annotCreators;
    }

    public void setAnnotCreators(List<String> annotCreators) {
        this.annotCreators = annotCreators;
    }

    public Float getScore() {
        return score;
    }

    public void setScore(Float score) {
        this.score = score;
    }

    /**
     * Each call hands out a new builder with all fields null.
     */
    public static CombinedHitVOBuilder builder() {
        return new CombinedHitVOBuilder();
    }

    /**
     * A builder is mutable and reusable. Calling build() twice yields two distinct hits with the
     * same field values, including the same creator list instance.
     */
    public static class CombinedHitVOBuilder {
        private String docId;
        private String docTitle;
        private String docCode;
        private String docCategory;
        private Integer totalAnnotations;
        private Integer stampCount;
        private Integer signatureCount;
        private List<String> annotCreators;
        private Float score;

        public CombinedHitVOBuilder docId(String docId) {
            this.docId = docId;
            return this;
        }

        public CombinedHitVOBuilder docTitle(String docTitle) {
            this.docTitle = docTitle;
            return this;
        }

        public CombinedHitVOBuilder docCode(String docCode) {
            this.docCode = docCode;
            return this;
        }

        public CombinedHitVOBuilder docCategory(String docCategory) {
            this.docCategory = docCategory;
            return this;
        }

        public CombinedHitVOBuilder totalAnnotations(Integer totalAnnotations) {
            this.totalAnnotations = totalAnnotations;
            return this;
        }

        public CombinedHitVOBuilder stampCount(Integer stampCount) {
            this.stampCount = stampCount;
            return this;
        }

        public CombinedHitVOBuilder signatureCount(Integer signatureCount) {
            this.signatureCount = signatureCount;
            return this;
        }

        public CombinedHitVOBuilder annotCreators(List<String> annotCreators) {
            this.annotCreators = annotCreators;
            return this;
        }

        public CombinedHitVOBuilder score(Float score) {
            this.score = score;
            return this;
        }

        /**
         * Forwards the builder fields positionally. Adding a field means updating this call, the
         * constructor signature and the builder together.
         */
        public CombinedHitVO build() {
            return new CombinedHitVO(docId, docTitle, docCode, docCategory, totalAnnotations,
                    stampCount, signatureCount, annotCreators, score);
        }
    }
}
