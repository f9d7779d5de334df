package com.weldanex.index.constant;

/**
 * OFD 自定义元数据标准键名
 *
 * key 使用 snake_case 统一命名，
 * 解析时根据 key 识别字段语义。
 */
public final class StandardMetaKeys {

    /**
     * Only holds constants. ECARD_ID equals StandardFieldNames.ECARD_ID, and changing one without
     * the other would split that key in two.
     */
    private StandardMetaKeys() {}

    /** 产生文档的子系统标识 */
    public static final String SOURCE_SYSTEM = "source_system";

    /** 就诊流水号 */
    public static final String VISIT_ID = "visit_id";

    /** 就诊类型 */
    public static final String VISIT_TYPE = "visit_type";

    /** 医保类型 */
    public static final String INSURANCE_TYPE = "insurance_type";

    /** 模板标识 */
    public static final String TEMPLATE_ID = "template_id";

    /** 作者 */
    public static final String AUTHOR = "author";

    /** 发布日期 */
    public static final String PUBLISH_DATE = "publish_date";

    /** 关键词 */
    public static final String KEYWORDS = "keywords";

    /** 电子病历卡 ID */
    public static final String ECARD_ID = "ecard_id";
}
