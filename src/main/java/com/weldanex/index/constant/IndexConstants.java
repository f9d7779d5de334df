/*
 * Holds the string codes and one numeric limit used across the indexing service: vector types,
 * document categories, visibility levels, statuses for documents, vector sync, extraction, events
 * and processing chains, Elasticsearch sync targets and actions, and OFD element, approval and
 * extraction-method types. Several groups reuse the same literal: "FAILED" appears in four status
 * groups, "PENDING" in three, and "CLINICAL" and "GENERAL" serve as both vector type and document
 * category, so a value alone does not identify its group. The OFD annotation, stamp, signature and
 * form-field values carry their group prefix in the string itself and stay distinct.
 * MAX_RETRY_COUNT caps sync retries at 5.
 */
package com.weldanex.index.constant;

/**
 * 档案索引服务 - 全局常量定义
 *
 * 包含：向量类型、文档分类、文档状态等常量
 */
public final class IndexConstants {

    /**
     * Together with the final class, the private constructor prevents instantiation and
     * subclassing, so members are reached only statically.
     */
    private IndexConstants() {
        // 工具类禁止实例化
    }

    // ==================== 向量类型 ====================

    /** 向量类型：临床 */
    public static final String VECTOR_TYPE_CLINICAL = "CLINICAL";

    /** 向量类型：影像 */
    public static final String VECTOR_TYPE_RADIOLOGY = "RADIOLOGY";

    /** 向量类型：通用 */
    public static final String VECTOR_TYPE_GENERAL = "GENERAL";

    // ==================== 文档分类 ====================

    /** 文档分类：临床文档 */
    public static final String DOC_CATEGORY_CLINICAL = "CLINICAL";

    /** 文档分类：医学报告 */
    public static final String DOC_CATEGORY_REPORT = "REPORT";

    /** 文档分类：处方 */
    public static final String DOC_CATEGORY_PRESCRIPTION = "PRESCRIPTION";

    /** 文档分类：出院小结 */
    public static final String DOC_CATEGORY_DISCHARGE = "DISCHARGE";

    /** 文档分类：通用 */
    public static final String DOC_CATEGORY_GENERAL = "GENERAL";

    // ==================== 可见性 ====================

    /** 可见性：私有 */
    public static final String VISIBILITY_PRIVATE = "PRIVATE";

    /** 可见性：科室可见 */
    public static final String VISIBILITY_DEPT = "DEPT";

    /** 可见性：机构可见 */
    public static final String VISIBILITY_ORG = "ORG";

    /** 可见性：公开 */
    public static final String VISIBILITY_PUBLIC = "PUBLIC";

    // ==================== 文档状态 ====================

    /** 文档状态：草稿 */
    public static final String STATUS_DRAFT = "DRAFT";

    /** 文档状态：已发布 */
    public static final String STATUS_PUBLISHED = "PUBLISHED";

    /** 文档状态：已归档 */
    public static final String STATUS_ARCHIVED = "ARCHIVED";

    // ==================== 向量同步状态 ====================

    /** 同步状态：待处理 */
    public static final String SYNC_STATUS_PENDING = "PENDING";

    /** 同步状态：同步中 */
    public static final String SYNC_STATUS_SYNCING = "SYNCING";

    /** 同步状态：已同步 */
    public static final String SYNC_STATUS_SYNCED = "SYNCED";

    /** 同步状态：同步失败 */
    public static final String SYNC_STATUS_FAILED = "FAILED";

    // ==================== 存储类型 ====================

    /** 存储类型：本地存储 */
    public static final String STORE_TYPE_LOCAL = "LOCAL";

    /** 存储类型：MinIO */
    public static final String STORE_TYPE_MINIO = "MINIO";

    /** 存储类型：OSS */
    public static final String STORE_TYPE_OSS = "OSS";

    // ==================== 加密类型 ====================

    /** 加密类型：无加密 */
    public static final String ENCRYPT_TYPE_NONE = "NONE";

    /** 加密类型：SM4国密 */
    public static final String ENCRYPT_TYPE_SM4 = "SM4";

    // ==================== 提取状态 ====================

    /** 提取状态：待提取 */
    public static final String EXTRACT_STATUS_PENDING = "PENDING";

    /** 提取状态：提取中 */
    public static final String EXTRACT_STATUS_EXTRACTING = "EXTRACTING";

    /** 提取状态：提取完成 */
    public static final String EXTRACT_STATUS_DONE = "DONE";

    /** 提取状态：提取失败 */
    public static final String EXTRACT_STATUS_FAILED = "FAILED";

    // ==================== 事件状态 ====================

    /** 事件：已注册 */
    public static final String EVENT_STATUS_REGISTERED = "REGISTERED";

    /** 事件：处理中 */
    public static final String EVENT_STATUS_PROCESSING = "PROCESSING";

    /** 事件：已完成 */
    public static final String EVENT_STATUS_COMPLETED = "COMPLETED";

    /** 事件：失败 */
    public static final String EVENT_STATUS_FAILED = "FAILED";

    /** 事件：部分完成 */
    public static final String EVENT_STATUS_PARTIAL = "PARTIAL";

    // ==================== 链路状态 ====================

    /** 链路状态：待执行 */
    public static final String CHAIN_STATUS_PENDING = "PENDING";

    /** 链路状态：执行中 */
    public static final String CHAIN_STATUS_RUNNING = "RUNNING";

    /** 链路状态：成功 */
    public static final String CHAIN_STATUS_SUCCESS = "SUCCESS";

    /** 链路状态：失败 */
    public static final String CHAIN_STATUS_FAILED = "FAILED";

    // ==================== ES同步目标 ====================

    /** ES同步目标：file_info索引 */
    public static final String ES_TARGET_FILE_INFO = "FILE_INFO";

    /** ES同步目标：file_content索引 */
    public static final String ES_TARGET_FILE_CONTENT = "FILE_CONTENT";

    /** ES同步目标：file_index索引 */
    public static final String ES_TARGET_FILE_INDEX = "FILE_INDEX";

    // ==================== ES同步操作 ====================

    /** ES操作：创建 */
    public static final String ES_ACTION_CREATE = "CREATE";

    /** ES操作：更新 */
    public static final String ES_ACTION_UPDATE = "UPDATE";

    /** ES操作：删除 */
    public static final String ES_ACTION_DELETE = "DELETE";

    // ==================== 业务规则常量 ====================

    /** 同步最大重试次数 */
    public static final int MAX_RETRY_COUNT = 5;

    // ==================== OFD 批注类型 ====================

    /** 批注：自由文本 */
    public static final String ANNOT_FREE_TEXT = "ANNOT_FREE_TEXT";

    /** 批注：手绘 */
    public static final String ANNOT_INK = "ANNOT_INK";

    /** 批注：直线 */
    public static final String ANNOT_LINE = "ANNOT_LINE";

    /** 批注：箭头 */
    public static final String ANNOT_ARROW = "ANNOT_ARROW";

    /** 批注：矩形 */
    public static final String ANNOT_RECTANGLE = "ANNOT_RECTANGLE";

    /** 批注：圆形 */
    public static final String ANNOT_CIRCLE = "ANNOT_CIRCLE";

    /** 批注：多边形 */
    public static final String ANNOT_POLYGON = "ANNOT_POLYGON";

    /** 批注：高亮 */
    public static final String ANNOT_HIGHLIGHT = "ANNOT_HIGHLIGHT";

    /** 批注：删除线 */
    public static final String ANNOT_STRIKEOUT = "ANNOT_STRIKEOUT";

    /** 批注：下划线 */
    public static final String ANNOT_UNDERLINE = "ANNOT_UNDERLINE";

    /** 批注：波浪线 */
    public static final String ANNOT_SQUIGGLY = "ANNOT_SQUIGGLY";

    // ==================== OFD 印章类型 ====================

    /** 印章：公章 */
    public static final String STAMP_OFFICIAL = "STAMP_OFFICIAL";

    /** 印章：个人章 */
    public static final String STAMP_PERSONAL = "STAMP_PERSONAL";

    /** 印章：业务章 */
    public static final String STAMP_BUSINESS = "STAMP_BUSINESS";

    // ==================== OFD 签名类型 ====================

    /** 签名：手写 */
    public static final String SIGNATURE_HANDWRITTEN = "SIGNATURE_HANDWRITTEN";

    /** 签名：数字证书 */
    public static final String SIGNATURE_DIGITAL = "SIGNATURE_DIGITAL";

    /** 签名：印章式 */
    public static final String SIGNATURE_SEAL = "SIGNATURE_SEAL";

    // ==================== 其他 OFD 元素类型 ====================

    /** 书签 */
    public static final String BOOKMARK = "BOOKMARK";

    /** 书签目录 */
    public static final String BOOKMARK_FOLDER = "BOOKMARK_FOLDER";

    /** 表单域：复选框 */
    public static final String FORM_FIELD_CHECKBOX = "FORM_FIELD_CHECKBOX";

    /** 表单域：签名域 */
    public static final String FORM_FIELD_SIGNATURE = "FORM_FIELD_SIGNATURE";

    /** 表单域：日期 */
    public static final String FORM_FIELD_DATE = "FORM_FIELD_DATE";

    /** 超链接 */
    public static final String HYPERLINK = "HYPERLINK";

    /** 附件引用 */
    public static final String ATTACHMENT_REF = "ATTACHMENT_REF";

    // ==================== 审批状态 ====================

    /** 审批状态：已通过 */
    public static final String APPROVAL_APPROVED = "APPROVED";

    /** 审批状态：已拒绝 */
    public static final String APPROVAL_REJECTED = "REJECTED";

    // ==================== 提取方法 ====================

    /** 提取方法：OFD提取器 */
    public static final String EXTRACT_METHOD_OFD_EXTRACTOR = "OFD_EXTRACTOR";

    /** 提取方法：PDF解析 */
    public static final String EXTRACT_METHOD_PDF_PARSER = "PDF_PARSER";

    /** 提取方法：OCR+AI */
    public static final String EXTRACT_METHOD_OCR_AI = "OCR_AI";
}
