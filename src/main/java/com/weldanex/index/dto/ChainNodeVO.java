/*
 * Carries one node of a file conversion chain: ids for the entry, its file and its parent, the
 * conversion type and converter, a status, a terminal flag, duration, output size and depth.
 * Values come in through the all-arguments constructor, the setters or the nested builder, and
 * leave unchanged through the getters. No method validates, derives or defaults anything, so any
 * field not supplied stays null. The class is Serializable with a fixed version id, so it can
 * travel inside ConversionTreeVO's node list.
 */
package com.weldanex.index.dto;

import java.io.Serializable;

public class ChainNodeVO implements Serializable {

    /**
     * Java serialization checks this id on read. Keeping it at 1L lets streams written before
     * compatible field additions or removals still deserialize, with absent fields left null.
     */
    private static final long serialVersionUID = 1L;

    private Long chainId;
    private Long fileId;
    private String fileName;
    /**
     * Stored as given. Nothing here checks that it matches another node's chainId or that depth
     * agrees with it.
     */
    private Long parentId;
    private String convertType;
    private String converter;
    private String chainStatus;
    /**
     * Boolean rather than boolean, so null means unset. Unboxing getIsTerminal() in an if or a &&
     * throws NullPointerException when it was never set.
     */
    private Boolean isTerminal;
    /**
     * An Integer of milliseconds tops out at 2147483647, about 24.8 days, so a long duration must
     * be narrowed before it is stored here.
     */
    private Integer durationMs;
    private Long outputSize;
    private Integer depth;

    /**
     * Leaves every field null. Together with the setters it allows the create-then-populate use
     * that bean-style mappers expect.
     */
    public ChainNodeVO() {
    }

    /**
     * build() must pass arguments in exactly this order. Neighbours share types (chainId, fileId
     * and parentId are all Long, and four fields are Strings), so a swapped argument still
     * compiles.
     */
    public ChainNodeVO(Long chainId, Long fileId, String fileName, Long parentId,
                       String convertType, String converter, String chainStatus,
                       Boolean isTerminal, Integer durationMs, Long outputSize, Integer depth) {
        this.chainId = chainId;
        this.fileId = fileId;
        this.fileName = fileName;
        this.parentId = parentId;
        this.convertType = convertType;
        this.converter = converter;
        this.chainStatus = chainStatus;
        this.isTerminal = isTerminal;
        this.durationMs = durationMs;
        this.outputSize = outputSize;
        this.depth = depth;
    }

    public Long getChainId() {
        return chainId;
    }

    public void setChainId(Long chainId) {
        this.chainId = chainId;
    }

    public Long getFileId() {
        return fileId;
    }

    public void setFileId(Long fileId) {
        this.fileId = fileId;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public Long getParentId() {
        return parentId;
    }

    public void setParentId(Long parentId) {
        this.parentId = parentId;
    }

    public String getConvertType() {
        return convertType;
    }

    public void setConvertType(String convertType) {
        this.convertType = convertType;
    }

    public String getConverter() {
        return converter;
    }

    public void setConverter(String converter) {
        this.converter = converter;
    }

    public String getChainStatus() {
        return chainStatus;
    }

    public void setChainStatus(String chainStatus) {
        this.chainStatus = chainStatus;
    }

    /**
     * The getter keeps the is prefix on a Boolean return, so bean introspection sees a property
     * named isTerminal rather than terminal.
     */
    public Boolean getIsTerminal() {
        return isTerminal;
    }

    public void setIsTerminal(Boolean isTerminal) {
        this.isTerminal = isTerminal;
    }

    public Integer getDurationMs() {
        return durationMs;
    }

    public void setDurationMs(Integer durationMs) {
        this.durationMs = durationMs;
    }

    public Long getOutputSize() {
        return outputSize;
    }

    public void setOutputSize(Long outputSize) {
        this.outputSize = outputSize;
    }

    public Integer getDepth() {
        return depth;
    }

    public void setDepth(Integer depth) {
        this.depth = depth;
    }

    /**
     * Each call returns a fresh, empty builder, so callers never share builder state.
     */
    public static ChainNodeVOBuilder builder() {
        return new ChainNodeVOBuilder();
    }

    /**
     * Mirrors the outer fields one-to-one. Each method returns this for chaining, and a field set
     * twice keeps the last value.
     */
    public static class ChainNodeVOBuilder {
        private Long chainId;
        private Long fileId;
        private String fileName;
        private Long parentId;
        private String convertType;
        private String converter;
        private String chainStatus;
        private Boolean isTerminal;
        private Integer durationMs;
        private Long outputSize;
        private Integer depth;

        public ChainNodeVOBuilder chainId(Long chainId) {
            this.chainId = chainId;
            return this;
        }

        public ChainNodeVOBuilder fileId(Long fileId) {
            this.fileId = fileId;
            return this;
        }

        public ChainNodeVOBuilder fileName(String fileName) {
            this.fileName = fileName;
            return this;
        }

        public ChainNodeVOBuilder parentId(Long parentId) {
            this.parentId = parentId;
            return this;
        }

        public ChainNodeVOBuilder convertType(String convertType) {
            this.convertType = convertType;
            return this;
        }

        public ChainNodeVOBuilder converter(String converter) {
            this.converter = converter;
            return this;
        }

        public ChainNodeVOBuilder chainStatus(String chainStatus) {
            this.chainStatus = chainStatus;
            return this;
        }

        public ChainNodeVOBuilder isTerminal(Boolean isTerminal) {
            this.isTerminal = isTerminal;
            return this;
        }

        public ChainNodeVOBuilder durationMs(Integer durationMs) {
            this.durationMs = durationMs;
            return this;
        }

        public ChainNodeVOBuilder outputSize(Long outputSize) {
            this.outputSize = outputSize;
            return this;
        }

        public ChainNodeVOBuilder depth(Integer depth) {
            this.depth = depth;
            return this;
        }

        /**
         * Creates a new node from the builder's current state on every call, so one builder can
         * yield several independent nodes. Fields never set pass through as null.
         */
        public ChainNodeVO build() {
            return new ChainNodeVO(chainId, fileId, fileName, parentId, convertType,
                    converter, chainStatus, isTerminal, durationMs, outputSize, depth);
        }
    }
}
