/*
 * Groups the result of one conversion event: its id and status, two file counts, and a list of
 * ChainNodeVO entries. The node list is flat, so any parent-child shape has to be read from each
 * node's parentId and depth rather than from nesting here. Values enter through the constructor,
 * setters or builder and are returned unchanged.
 */
package com.weldanex.index.dto;

import java.io.Serializable;
import java.util.List;

public class ConversionTreeVO implements Serializable {

    /**
     * Java serialization also writes the chains list, so the concrete list type and every element
     * in it must be serializable. ChainNodeVO is.
     */
    private static final long serialVersionUID = 1L;

    private String eventId;
    private String eventStatus;
    private Integer totalFiles;
    /**
     * Set independently of totalFiles and of chains.size(). Nothing here computes it from the node
     * list.
     */
    private Integer convertedCount;
    /**
     * Stored by reference. Null and an empty list are both accepted and stay distinct through the
     * getter.
     */
    private List<ChainNodeVO> chains;

    public ConversionTreeVO() {
    }

    public ConversionTreeVO(String eventId, String eventStatus, Integer totalFiles,
                            Integer convertedCount, List<ChainNodeVO> chains) {
        this.eventId = eventId;
        this.eventStatus = eventStatus;
        this.totalFiles = totalFiles;
        this.convertedCount = convertedCount;
        this.chains = chains;
    }

    public String getEventId() {
        return eventId;
    }

    public void setEventId(String eventId) {
        this.eventId = eventId;
    }

    public String getEventStatus() {
        return eventStatus;
    }

    public void setEventStatus(String eventStatus) {
        this.eventStatus = eventStatus;
    }

    public Integer getTotalFiles() {
        return totalFiles;
    }

    public void setTotalFiles(Integer totalFiles) {
        this.totalFiles = totalFiles;
    }

    public Integer getConvertedCount() {
        return convertedCount;
    }

    public void setConvertedCount(Integer convertedCount) {
        this.convertedCount = convertedCount;
    }

    public List<ChainNodeVO> getChains() {
        return chains;
    }

    public void setChains(List<ChainNodeVO> chains) {
        this.chains = chains;
    }

    public static ConversionTreeVOBuilder builder() {
        return new ConversionTreeVOBuilder();
    }

    public static class ConversionTreeVOBuilder {
        private String eventId;
        private String eventStatus;
        private Integer totalFiles;
        private Integer convertedCount;
        private List<ChainNodeVO> chains;

        public ConversionTreeVOBuilder eventId(String eventId) {
            this.eventId = eventId;
            return this;
        }

        public ConversionTreeVOBuilder eventStatus(String eventStatus) {
            this.eventStatus = eventStatus;
            return this;
        }

        public ConversionTreeVOBuilder totalFiles(Integer totalFiles) {
            this.totalFiles = totalFiles;
            return this;
        }

        public ConversionTreeVOBuilder convertedCount(Integer convertedCount) {
            this.convertedCount = convertedCount;
            return this;
        }

        public ConversionTreeVOBuilder chains(List<ChainNodeVO> chains) {
            this.chains = chains;
            return this;
        }

        /**
         * Passes the builder's own list instance, so trees built from one builder share the same
         * chains list.
         */
        public ConversionTreeVO build() {
            return new ConversionTreeVO(eventId, eventStatus, totalFiles, convertedCount, chains);
        }
    }
}
