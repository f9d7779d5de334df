/*
 * Fixes the snake_case keys under which subsystems write extracted OFD metadata fields, so writers
 * and readers agree on one spelling per field. ECARD_ID has the same value, "ecard_id", as
 * StandardMetaKeys.ECARD_ID, so that key is shared between the standard fields and the custom
 * metadata keys.
 */
package com.weldanex.index.constant;

/**
 * OFD 元数据标准字段名常量
 *
 * 各子系统使用相同的字段名进行提取写入，
 * 避免出现多种命名变体。
 */
public final class StandardFieldNames {

    /**
     * The private constructor blocks instantiation; the constants are used statically.
     */
    private StandardFieldNames() {}

    // ==================== 基础字段 ==================== //

    /** 患者 ID */
    public static final String PATIENT_ID = "patient_id";

    /** 患者姓名 */
    public static final String PATIENT_NAME = "patient_name";

    /** 身份证件号哈希 */
    public static final String ID_CARD_HASH = "id_card_hash";

    /** 性别代码 */
    public static final String GENDER_CODE = "gender_code";

    /** 就诊时年龄 */
    public static final String AGE_AT_VISIT = "age_at_visit";

    /** 诊断代码 */
    public static final String DIAGNOSIS_CODE = "diagnosis_code";

    /** 诊断名称 */
    public static final String DIAGNOSIS_NAME = "diagnosis_name";

    /** 主诉 */
    public static final String CHIEF_COMPLAINT = "chief_complaint";

    /** 摘要结论 */
    public static final String SUMMARY_CONCLUSION = "summary_conclusion";

    /** 创建科室 */
    public static final String CREATOR_DEPT = "creator_dept";

    /** 创建人姓名 */
    public static final String CREATOR_NAME = "creator_name";

    /** 签署人职称 */
    public static final String SIGNER_TITLE = "signer_title";

    // ==================== 续接字段 ==================== //

    /** 电子病历卡 ID */
    public static final String ECARD_ID = "ecard_id";
}
