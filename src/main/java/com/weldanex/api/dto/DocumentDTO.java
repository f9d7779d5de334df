/*
 * Aggregate for internally collected documents: four required parts (identity, patient, provider,
 * clinical) and two optional ones (content, storage result). @Valid on each required part cascades
 * Bean Validation into the nested object. DocIdentity, PatientInfo, ProviderInfo and ClinicalInfo
 * declare no field constraints, so in practice only the presence of the four parts is enforced.
 * Every class here is a Lombok bean with a no-arg constructor and is serializable.
 */
package com.weldanex.api.dto;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.validation.Valid;
import jakarta.validation.constraints.NotNull;

import lombok.Data;
import lombok.NoArgsConstructor;

import java.io.Serializable;
import java.time.LocalDate;

/**
 * 文档聚合根（内部采集入口）。
 * <p>
 * 文档标识、患者、医务人员、临床四部分在转换为 SourceDataDTO 时直接读取，故不能为空；
 * 内容载体与存储结果可选。
 */
@Schema(description = "文档聚合根（内部采集）")
@Data
@NoArgsConstructor
public class DocumentDTO implements Serializable {

    private static final long serialVersionUID = 1L;

    @Schema(description = "文档标识")
    @Valid
    @NotNull(message = "文档标识不能为空")
    private DocIdentity docIdentity;

    @Schema(description = "患者信息")
    @Valid
    @NotNull(message = "患者信息不能为空")
    private PatientInfo patientInfo;

    @Schema(description = "医务人员信息")
    @Valid
    @NotNull(message = "医务人员信息不能为空")
    private ProviderInfo providerInfo;

    @Schema(description = "临床信息")
    @Valid
    @NotNull(message = "临床信息不能为空")
    private ClinicalInfo clinicalInfo;

    @Schema(description = "内容载体")
    private ContentPayload contentPayload;

    /**
     * Optional and not cascaded into during validation.
     */
    @Schema(description = "存储结果（已存储时）")
    private StorageResult storageResult;

    /**
     * 文档标识
     */
    @Data
    @NoArgsConstructor
    public static class DocIdentity implements Serializable {

        private static final long serialVersionUID = 1L;

        @Schema(description = "文档标题")
        private String docTitle;

        @Schema(description = "就诊流水号")
        private String visitId;

        @Schema(description = "文档分类（优先于 docType）")
        private String docCategory;

        @Schema(description = "文档类型")
        private String docType;

        @Schema(description = "源格式")
        private String sourceFormat;

        @Schema(description = "机构编码")
        private String orgId;

        @Schema(description = "机构名称")
        private String orgName;
    }

    /**
     * 患者信息
     */
    @Data
    @NoArgsConstructor
    public static class PatientInfo implements Serializable {

        private static final long serialVersionUID = 1L;

        @Schema(description = "患者ID")
        private String patientId;

        @Schema(description = "患者姓名")
        private String patientName;

        /**
         * Sensitive identity fields such as idCardNo and phoneNumber are plain strings with no
         * format check.
         */
        @Schema(description = "身份证号")
        private String idCardNo;

        @Schema(description = "性别编码")
        private String genderCode;

        /**
         * LocalDate, so text that is not a valid calendar date fails deserialization instead of
         * being stored.
         */
        @Schema(description = "出生日期（yyyy-MM-dd）")
        private LocalDate birthDate;

        @Schema(description = "手机号")
        private String phoneNumber;
    }

    /**
     * 医务人员信息
     */
    @Data
    @NoArgsConstructor
    public static class ProviderInfo implements Serializable {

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

    /**
     * 临床信息
     */
    @Data
    @NoArgsConstructor
    public static class ClinicalInfo implements Serializable {

        private static final long serialVersionUID = 1L;

        @Schema(description = "就诊类型")
        private String visitType;

        @Schema(description = "诊断编码")
        private String diagnosisCode;

        @Schema(description = "诊断名称")
        private String diagnosisName;

        @Schema(description = "主诉")
        private String chiefComplaint;

        /**
         * ClinicalInfo mirrors ClinicalDTO field for field; the two classes are independent, so a
         * change to one is not reflected in the other.
         */
        @Schema(description = "小结/结论")
        private String summaryConclusion;
    }

    /**
     * 内容载体
     */
    @Data
    @NoArgsConstructor
    public static class ContentPayload implements Serializable {

        private static final long serialVersionUID = 1L;

        /**
         * Two alternative carriers. Both may be null, and nothing here decides which one wins when
         * both are set.
         */
        @Schema(description = "文件 Base64")
        private String fileBase64;

        @Schema(description = "文件地址（存储 Key 或 URL）")
        private String fileUrl;
    }
}
