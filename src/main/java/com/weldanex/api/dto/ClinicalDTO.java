/*
 * Holds a visit's clinical fields from an external data source as flat strings with no validation.
 * The same five fields appear in DocumentDTO.ClinicalInfo.
 */
package com.weldanex.api.dto;

import io.swagger.v3.oas.annotations.media.Schema;

import lombok.Data;
import lombok.NoArgsConstructor;

import java.io.Serializable;

/**
 * 外部数据源中的临床信息。
 */
@Schema(description = "临床信息")
@Data
@NoArgsConstructor
public class ClinicalDTO implements Serializable {

    private static final long serialVersionUID = 1L;

    @Schema(description = "就诊类型")
    private String visitType;

    /**
     * Stored beside the name; nothing here checks that code and name agree.
     */
    @Schema(description = "诊断编码")
    private String diagnosisCode;

    @Schema(description = "诊断名称")
    private String diagnosisName;

    @Schema(description = "主诉")
    private String chiefComplaint;

    @Schema(description = "小结/结论")
    private String summaryConclusion;
}
