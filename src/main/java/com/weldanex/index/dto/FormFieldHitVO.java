package com.weldanex.index.dto;

/**
 * 表单字段检索命中项。
 */
public class FormFieldHitVO {
}
