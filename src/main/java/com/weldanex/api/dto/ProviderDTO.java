/*
 * Holds the ordering or signing staff member of a source record: ID and name, department code and
 * name, and signer title. SourceDataDTO requires it to be non-null.
 */
package com.weldanex.api.dto;

import io.swagger.v3.oas.annotations.media.Schema;

import lombok.Data;
import lombok.NoArgsConstructor;

import java.io.Serializable;

/**
 * 外部数据源中的开单/签名医务人员信息。
 */
@Schema(description = "医务人员信息")
@Data
@NoArgsConstructor
public class ProviderDTO implements Serializable {

    private static final long serialVersionUID = 1L;

    @Schema(description = "开单医生ID")
    private String creatorId;

    @Schema(description = "开单医生姓名")
    private String creatorName;

    @Schema(description = "科室编码")
    private String creatorDeptCode;

    @Schema(description = "科室名称")
    private String creatorDeptName;

    @Schema(description = "签名人职称")
    private String signerTitle;
}
