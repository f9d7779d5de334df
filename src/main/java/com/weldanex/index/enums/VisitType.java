/*
 * Four visit kinds a medical record can be tied to, each with a code equal to its name and a
 * Chinese label. DocCategory.fromDocType maps the INPATIENT and OUTPATIENT codes to CLINICAL but
 * sends EMERGENCY and PHYSICAL_EXAM to GENERAL.
 */
package com.weldanex.index.enums;

/**
 * 诊疗类型枚举。
 *
 * <p>标识医疗档案关联的就诊/检查类型。</p>
 */
public enum VisitType {

    /** 住院 */
    INPATIENT("INPATIENT", "住院"),

    /** 门诊 */
    OUTPATIENT("OUTPATIENT", "门诊"),

    /** 急诊 */
    EMERGENCY("EMERGENCY", "急诊"),

    /** 体检 */
    PHYSICAL_EXAM("PHYSICAL_EXAM", "体检");

    private final String code;
    private final String label;

    VisitType(String code, String label) {
        this.code = code;
        this.label = label;
    }

    public String getCode() {
        return code;
    }

    public String getLabel() {
        return label;
    }
}
