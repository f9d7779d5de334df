/*
 * Is the archive entry payload pushed by an external system. It carries identifying fields (source
 * system, visit, document type and title, organisation), the required source format, patient and
 * provider, and optional clinical data, content and an already-stored result. Only three fields
 * carry constraints here.
 */
package com.weldanex.api.dto;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.NotNull;

import lombok.Data;
import lombok.NoArgsConstructor;

import java.io.Serializable;

/**
 * 外部系统推送的源数据（归档入口）。
 * <p>
 * 字段的合法性与完整性由 DataQualityValidator 分级校验；归档流程必须用到的源格式、患者与医务人员由 Bean Validation 把关。
 */
@Schema(description = "外部数据源")
@Data
@NoArgsConstructor
public class SourceDataDTO implements Serializable {

    private static final long serialVersionUID = 1L;

    @Schema(description = "来源系统")
    private String sourceSystem;

    @Schema(description = "就诊流水号")
    private String visitId;

    @Schema(description = "文档类型")
    private String docType;

    @Schema(description = "文档标题")
    private String docTitle;

    @NotBlank(message = "源格式不能为空")
    @Schema(description = "源格式")
    private String sourceFormat;

    @Schema(description = "机构编码")
    private String orgId;

    @Schema(description = "机构名称")
    private String orgName;

    @NotNull(message = "患者信息不能为空")
    @Schema(description = "患者信息")
    private PatientDTO patient;

    @NotNull(message = "医务人员信息不能为空")
    @Schema(description = "医务人员信息")
    private ProviderDTO provider;

    @Schema(description = "临床信息")
    private ClinicalDTO clinical;

    @Schema(description = "内容载体")
    private ContentDTO content;

    /**
     * Set only when the file is already stored. Then it gives the path, keys and hash instead of
     * content having to be stored again.
     */
    @Schema(description = "存储结果（已存储时）")
    private StorageResult storageResult;
}
