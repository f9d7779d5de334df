/*
 * Lists the actions of the personal document library across folders, documents, tags, tasks and
 * search. Each action has a code equal to its constant name and a Chinese label.
 */
package com.weldanex.index.enums;

/**
 * 个人文档库动作类型
 */
public enum PersonalDocActionType {

    FOLDER_CREATE("FOLDER_CREATE", "新建目录"),
    FOLDER_UPDATE("FOLDER_UPDATE", "修改目录"),
    FOLDER_RENAME("FOLDER_RENAME", "重命名目录"),
    FOLDER_DELETE("FOLDER_DELETE", "删除目录"),
    FOLDER_MOVE("FOLDER_MOVE", "移动目录"),
    /**
     * The label of DOC_COPY_IN parallels HOSPITAL_COPY in PersonalDocSourceType, just as
     * DOC_UPLOAD parallels UPLOAD and DOC_IMPORT_OPERATION parallels OPERATION_RESULT. No code
     * links the two enums.
     */
    DOC_COPY_IN("DOC_COPY_IN", "院内病历入馆"),
    DOC_UPLOAD("DOC_UPLOAD", "本地上传"),
    DOC_MOVE("DOC_MOVE", "移动文档"),
    DOC_RENAME("DOC_RENAME", "重命名文档"),
    DOC_PIN("DOC_PIN", "置顶文档"),
    DOC_REMARK("DOC_REMARK", "修改备注"),
    DOC_DELETE("DOC_DELETE", "删除文档"),
    DOC_VIEW("DOC_VIEW", "在线阅读"),
    DOC_DOWNLOAD("DOC_DOWNLOAD", "文档下载"),
    DOC_BATCH_DOWNLOAD_ZIP("DOC_BATCH_DOWNLOAD_ZIP", "批量下载"),
    DOC_VIEW_CALLBACK("DOC_VIEW_CALLBACK", "阅读回调"),
    DOC_IMPORT_OPERATION("DOC_IMPORT_OPERATION", "操作结果入馆"),
    TAG_ADD("TAG_ADD", "添加标签"),
    TAG_REMOVE("TAG_REMOVE", "移除标签"),
    TASK_CONVERT_SUBMIT("TASK_CONVERT_SUBMIT", "提交转换"),
    TASK_MERGE_SUBMIT("TASK_MERGE_SUBMIT", "提交合并"),
    TASK_CANCEL("TASK_CANCEL", "取消任务"),
    TASK_DOWNLOAD_OUTPUT("TASK_DOWNLOAD_OUTPUT", "下载任务产物"),
    TASK_CLEAN("TASK_CLEAN", "清理历史任务"),
    SEARCH("SEARCH", "检索");

    /**
     * No fromCode lookup exists here, unlike in PersonalDocSourceType. A stored code can still
     * become a constant through valueOf, because every code equals its constant's name.
     */
    private final String code;
    private final String label;

    public String getCode() {
        return code;
    }

    public String getLabel() {
        return label;
    }

    PersonalDocActionType(final String code, final String label) {
        this.code = code;
        this.label = label;
    }
}
