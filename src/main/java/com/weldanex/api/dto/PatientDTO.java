/*
 * Patient demographics from an external data source. It has the same fields as
 * DocumentDTO.PatientInfo plus address and e-health card number.
 */
package com.weldanex.api.dto;

import io.swagger.v3.oas.annotations.media.Schema;

import lombok.Data;
import lombok.NoArgsConstructor;

import java.io.Serializable;
import java.time.LocalDate;

/**
 * 外部数据源中的患者信息。
 */
@Schema(description = "患者信息")
@Data
@NoArgsConstructor
public class PatientDTO implements Serializable {

    private static final long serialVersionUID = 1L;

    @Schema(description = "患者ID")
    private String patientId;

    @Schema(description = "患者姓名")
    private String patientName;

    @Schema(description = "身份证号")
    private String idCardNo;

    @Schema(description = "性别编码")
    private String genderCode;

    /**
     * LocalDate, so text that is not a valid calendar date fails deserialization instead of being
     * stored.
     */
    @Schema(description = "出生日期（yyyy-MM-dd）")
    private LocalDate birthDate;

    @Schema(description = "手机号")
    private String phoneNumber;

    @Schema(description = "住址")
    private String address;

    @Schema(description = "电子健康卡号")
    private String ecardId;
}
