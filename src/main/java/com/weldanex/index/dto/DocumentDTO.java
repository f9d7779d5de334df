/*
 * Holds one clinical document for indexing as five nested sections: identity, patient, provider,
 * clinical details and file content. Lombok generates accessors, equals/hashCode, a builder and
 * both constructors for the outer class and each section. Bean Validation checks the required
 * fields, and it reaches each section's rules only through the cascade on the outer fields.
 */
package com.weldanex.index.dto;

import jakarta.validation.Valid;
import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.NotNull;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.io.Serializable;
import java.time.LocalDate;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class DocumentDTO implements Serializable {

    /**
     * Fixed at 1L, so serialized forms stay compatible until this value is changed by hand.
     */
    private static final long serialVersionUID = 1L;

    @Valid
    @NotNull(message = "文档标识不能为空")
    private DocIdentity docIdentity;

    @Valid
    @NotNull(message = "患者信息不能为空")
    private PatientInfo patientInfo;

    @Valid
    @NotNull(message = "医务人员信息不能为空")
    private ProviderInfo providerInfo;

    @Valid
    @NotNull(message = "临床信息不能为空")
    private ClinicalInfo clinicalInfo;

    @Valid
    @NotNull(message = "内容载体不能为空")
    private ContentPayload contentPayload;

    @Data
    @Builder
    @NoArgsConstructor
    @AllArgsConstructor
    public static class DocIdentity implements Serializable {

        private static final long serialVersionUID = 1L;

        /**
         * docId is the only identity field without a constraint, so a document passes validation
         * with no id.
         */
        private String docId;

        @NotBlank(message = "文档标题不能为空")
        private String docTitle;

        @NotBlank(message = "文档类型不能为空")
        private String docType;

        @NotBlank(message = "源格式不能为空")
        private String sourceFormat;

        @NotBlank(message = "机构ID不能为空")
        private String orgId;

        @NotBlank(message = "就诊流水号不能为空")
        private String visitId;
    }

    @Data
    @Builder
    @NoArgsConstructor
    @AllArgsConstructor
    public static class PatientInfo implements Serializable {

        private static final long serialVersionUID = 1L;

        @NotBlank(message = "患者ID不能为空")
        private String patientId;

        @NotBlank(message = "患者姓名不能为空")
        private String patientName;

        @NotBlank(message = "身份证号不能为空")
        private String idCardNo;

        @NotBlank(message = "性别不能为空")
        private String genderCode;

        @NotNull(message = "出生日期不能为空")
        private LocalDate birthDate;

        private String phone;

        private String insuranceType;
    }

    @Data
    @Builder
    @NoArgsConstructor
    @AllArgsConstructor
    public static class ProviderInfo implements Serializable {

        private static final long serialVersionUID = 1L;

        @NotBlank(message = "开单医生ID不能为空")
        private String creatorId;

        @NotBlank(message = "开单医生姓名不能为空")
        private String creatorName;

        @NotBlank(message = "科室不能为空")
        private String creatorDept;

        /**
         * Signer fields are optional, unlike the creator fields above.
         */
        private String signerId;

        private String signerTitle;
    }

    @Data
    @Builder
    @NoArgsConstructor
    @AllArgsConstructor
    public static class ClinicalInfo implements Serializable {

        private static final long serialVersionUID = 1L;

        /**
         * visitType is the only required clinical field.
         */
        @NotBlank(message = "就诊类型不能为空")
        private String visitType;

        private String diagnosisCode;

        private String diagnosisName;

        private String chiefComplaint;

        private String summaryConclusion;
    }

    @Data
    @Builder
    @NoArgsConstructor
    @AllArgsConstructor
    public static class ContentPayload implements Serializable {

        private static final long serialVersionUID = 1L;

        /**
         * Neither field is constrained, so validation passes when both are null.
         */
        private String fileUrl;

        private String fileBase64;
    }
}
