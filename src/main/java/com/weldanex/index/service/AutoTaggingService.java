package com.weldanex.index.service;

import com.weldanex.api.dto.SourceDataDTO;

import java.util.List;

/**
 * <p>
 * 自动标签生成服务接口。
 * 根据文档内容自动生成标签，并将标签应用到文件。
 * </p>
 */
public interface AutoTaggingService {

    /**
     * 根据文档内容自动生成标签。
     *
     * @param sourceData 源文档数据
     * @param fileId     文件信息 ID（用于关联标签）
     * @return 生成的标签列表（包含标签编码和名称）
     */
    List<TagAssignment> generateAutoTags(SourceDataDTO sourceData, Long fileId);

    /**
     * 为文件应用标签。
     *
     * @param fileId 文件 ID
     * @param tags   标签列表
     */
    void applyTags(Long fileId, List<TagAssignment> tags);

    /**
     * 标签分配（包含标签编码、名称和类目）。
     */
    class TagAssignment {
        /**
         * Immutable value holder: every field is final and set once by the constructor, and none
         * is checked, so any of them may be null.
         */
        private final String tagCode;
        private final String tagName;
        private final String tagCategory;

        public TagAssignment(String tagCode, String tagName, String tagCategory) {
            this.tagCode = tagCode;
            this.tagName = tagName;
            this.tagCategory = tagCategory;
        }

        public String getTagCode() {
            return tagCode;
        }

        public String getTagName() {
            return tagName;
        }

        public String getTagCategory() {
            return tagCategory;
        }
    }
}
