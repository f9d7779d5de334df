/*
 * Collects what the document detail view shows: the base document, its folder breadcrumb, the
 * linked source record, conversion options and past actions.
 */
package com.weldanex.index.dto.personal;

import lombok.Data;

import java.time.LocalDateTime;
import java.util.List;

/**
 * 文档详情展示
 */
@Data
public class PersonalDocDetailVO {

    /** 文档详情基础 */
    private PersonalDocVO doc;

    /** 所在目录面包屑 */
    private List<PersonalFolderTreeVO> folderBreadcrumb;

    /** 关联源病历信息 */
    private SourceIndexInfo sourceIndexInfo;

    /** 是否可转换 */
    private Boolean canConvert;

    /** 可转换目标格式列表 */
    private List<String> availableConvertFormats;

    /** 历史操作日志 */
    private List<ActionLogItem> actionLogs;

    /**
     * 关联源病历
     */
    @Data
    public static class SourceIndexInfo {
        /**
         * Held as a String, so it needs no string serializer.
         */
        private String indexId;
        private String ownerDeptName;
        private String admissionDate;
    }

    /**
     * 历史操作日志项
     */
    @Data
    public static class ActionLogItem {
        /** 操作类型 */
        private String actionType;
        /**
         * Timestamp without a zone; its JSON format follows the Jackson configuration.
         */
        private LocalDateTime actionTime;
        private String actionIp;
    }
}
