/*
 * Checks a SourceDataDTO in four passes: single-value formats (L1), allowed code lists and the
 * ICD-10 shape (L2), presence of required fields (L3), and agreement of the ID card number with
 * birth date and gender (L4). L1 to L3 report problems as errors; L4 reports only warnings.
 * validateAll runs all four in order, keeps errors from L1–L3 and warnings from L4, and marks the
 * result valid only when no errors were collected. The levels share nothing but the static
 * patterns, so each can also be called on its own.
 */
package com.weldanex.index.service.impl;

import com.weldanex.api.dto.ClinicalDTO;
import com.weldanex.api.dto.ContentDTO;
import com.weldanex.api.dto.PatientDTO;
import com.weldanex.api.dto.ProviderDTO;
import com.weldanex.api.dto.SourceDataDTO;
import com.weldanex.index.service.DataQualityValidator;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import org.springframework.stereotype.Service;

/**
 * 数据质量校验器实现
 * <p>
 * 四级校验: L1格式 → L2业务 → L3完整度 → L4一致性
 */
@Service
public class DataQualityValidatorImpl implements DataQualityValidator {

    // ICD-10 编码格式: 字母+两位数字+可选1~2位小数 (如 I10, E11.9)
    private static final Pattern ICD10_PATTERN = Pattern.compile(
            "^[A-Z]\\d{2}(\\.\\d{1,2})?$");

    // 身份证号: 18位数字或17位数字加X/x (GB 11643)
    private static final Pattern ID_CARD_PATTERN = Pattern.compile(
            "^\\d{17}[\\dXx]$");

    // 手机号: 11位数字
    private static final Pattern PHONE_PATTERN = Pattern.compile(
            "^\\d{11}$");

    // 来源系统: 大写字母+数字+下划线
    private static final Pattern SOURCE_SYSTEM_PATTERN = Pattern.compile(
            "^[A-Z0-9_]{1,100}$");

    // ========== L1: 格式合法性 ==========

    @Override
    public ValidationResult validateL1Format(SourceDataDTO data) {
        // Each L1 check runs only when its value is present. A null source system, title, patient,
        // ID number or birth date raises nothing here and is left to L3.
        List<String> errors = new ArrayList<>();

        // L1-1: 来源系统格式
        if (data.getSourceSystem() != null && !SOURCE_SYSTEM_PATTERN.matcher(data.getSourceSystem()).matches()) {
            // Matching is case-sensitive and allows 1 to 100 characters: "HIS_01" passes, while
            // "his_01" and "HIS-01" fail.
            errors.add("来源系统格式不合法，仅允许大写字母、数字、下划线");
        }

        // L1-2: 文档标题不超过200字符
        if (data.getDocTitle() != null && data.getDocTitle().length() > 200) {
            // String.length counts UTF-16 units, so exactly 200 passes and 201 fails.
            errors.add("文档标题长度超过200");
        }

        // L1-3: 身份证号格式校验 (GB 11643)
        if (data.getPatient() != null) {
            PatientDTO patient = data.getPatient();
            // An empty string is not null and fails the pattern, so an empty ID number gets this
            // L1 error and is also listed as missing in L3.
            if (patient.getIdCardNo() != null && !ID_CARD_PATTERN.matcher(patient.getIdCardNo()).matches()) {
                errors.add("身份证号格式不合法，须为18位且符合GB 11643");
            }

            // L1-4: 手机号格式校验
            if (patient.getPhoneNumber() != null && !patient.getPhoneNumber().isBlank()
                    && !PHONE_PATTERN.matcher(patient.getPhoneNumber()).matches()) {
                // A blank phone number was skipped just above. Values with separators such as
                // "138-0000-0000", or with 10 or 12 digits, fail.
                errors.add("手机号格式不合法，须为11位数字");
            }

            // L1-5: 出生日期不能晚于当前日期
            if (patient.getBirthDate() != null && patient.getBirthDate().isAfter(LocalDate.now())) {
                // LocalDate.now() uses the system clock and default zone, so a birth date of today
                // passes and tomorrow fails.
                errors.add("出生日期不能晚于当前日期");
            }

            // L1-6: 出生日期不能早于 1900-01-01
            if (patient.getBirthDate() != null && patient.getBirthDate().isBefore(LocalDate.of(1900, 1, 1))) {
                // isBefore is strict, so 1900-01-01 itself is accepted.
                errors.add("出生日期不能早于1900-01-01");
            }
        }

        return errors.isEmpty() ? ValidationResult.ok() : ValidationResult.fail(errors);
    }

    // ========== L2: 业务合法性 ==========

    @Override
    public ValidationResult validateL2Business(SourceDataDTO data) {
        // L2 checks only values that are present; null fields pass here. List.contains uses exact,
        // case-sensitive equality, so "emr" or " EMR" is rejected.
        List<String> errors = new ArrayList<>();

        // L2-1: 文档类型枚举值校验
        if (data.getDocType() != null) {
            List<String> validDocTypes = List.of("EMR", "LIS", "PACS", "REPORT", "PRESCRIPTION", "DISCHARGE", "GENERAL");
            if (!validDocTypes.contains(data.getDocType())) {
                errors.add("文档类型不在预定义枚举值中: " + data.getDocType());
            }
        }

        // L2-2: 源格式枚举值校验
        if (data.getSourceFormat() != null) {
            List<String> validFormats = List.of("PDF", "JPG", "DOC", "DICOM", "OFD", "HTML");
            if (!validFormats.contains(data.getSourceFormat())) {
                errors.add("源格式不在预定义枚举值中: " + data.getSourceFormat());
            }
        }

        // L2-3: 诊断编码系统编码规范（ICD-10）
        if (data.getClinical() != null) {
            // The code must be an uppercase letter and two digits, optionally followed by a dot
            // and one or two digits: "J45.90" passes, while "E119", "e11.9" and "E11.123" fail.
            if (data.getClinical().getDiagnosisCode() != null
                    && !ICD10_PATTERN.matcher(data.getClinical().getDiagnosisCode()).matches()) {
                errors.add("诊断编码不符合ICD-10格式: " + data.getClinical().getDiagnosisCode());
            }

            // L2-4: 就诊类型枚举值
            if (data.getClinical().getVisitType() != null) {
                List<String> validVisitTypes = List.of("INPATIENT", "OUTPATIENT", "EMERGENCY", "PHYSICAL_EXAM");
                if (!validVisitTypes.contains(data.getClinical().getVisitType())) {
                    errors.add("就诊类型不在预定义枚举值中: " + data.getClinical().getVisitType());
                }
            }
        }

        // L2-5: 性别编码枚举值
        if (data.getPatient() != null && data.getPatient().getGenderCode() != null) {
            // Codes are compared as strings, so "0" or "01" fail. "9" is also the value that L4
            // exempts from the ID-card gender check.
            List<String> validGenders = List.of("1", "2", "9");
            if (!validGenders.contains(data.getPatient().getGenderCode())) {
                errors.add("性别编码不在预定义枚举值中: " + data.getPatient().getGenderCode());
            }
        }

        return errors.isEmpty() ? ValidationResult.ok() : ValidationResult.fail(errors);
    }

    // ========== L3: 必填字段完整度 ==========

    @Override
    public ValidationResult validateL3Completeness(SourceDataDTO data) {
        // Missing items are collected by name and reported together as one error string listing
        // all of them joined by ", ", so L3 yields at most one error however many fields are
        // absent.
        List<String> missing = new ArrayList<>();

        // 外层字段
        if (data.getSourceSystem() == null || data.getSourceSystem().isBlank()) missing.add("sourceSystem");
        if (data.getVisitId() == null || data.getVisitId().isBlank()) missing.add("visitId");
        if (data.getDocType() == null || data.getDocType().isBlank()) missing.add("docType");
        if (data.getDocTitle() == null || data.getDocTitle().isBlank()) missing.add("docTitle");
        if (data.getSourceFormat() == null || data.getSourceFormat().isBlank()) missing.add("sourceFormat");
        if (data.getOrgId() == null || data.getOrgId().isBlank()) missing.add("orgId");

        // patient 字段
        if (data.getPatient() != null) {
            PatientDTO patient = data.getPatient();
            if (patient.getPatientId() == null || patient.getPatientId().isBlank()) missing.add("patient.patientId");
            if (patient.getPatientName() == null || patient.getPatientName().isBlank()) missing.add("patient.patientName");
            if (patient.getIdCardNo() == null || patient.getIdCardNo().isBlank()) missing.add("patient.idCardNo");
            if (patient.getGenderCode() == null || patient.getGenderCode().isBlank()) missing.add("patient.genderCode");
            if (patient.getBirthDate() == null) missing.add("patient.birthDate");
        } else {
            // A null patient, provider or clinical object adds one whole-object entry instead of
            // listing each of its fields.
            missing.add("patient(整体)");
        }

        // provider 字段
        if (data.getProvider() != null) {
            ProviderDTO provider = data.getProvider();
            if (provider.getCreatorId() == null || provider.getCreatorId().isBlank()) missing.add("provider.creatorId");
            if (provider.getCreatorName() == null || provider.getCreatorName().isBlank()) missing.add("provider.creatorName");
            if (provider.getCreatorDeptCode() == null || provider.getCreatorDeptCode().isBlank()) missing.add("provider.creatorDeptCode");
            if (provider.getCreatorDeptName() == null || provider.getCreatorDeptName().isBlank()) missing.add("provider.creatorDeptName");
        } else {
            missing.add("provider(整体)");
        }

        // clinical 字段
        if (data.getClinical() != null) {
            ClinicalDTO clinical = data.getClinical();
            if (clinical.getVisitType() == null || clinical.getVisitType().isBlank()) missing.add("clinical.visitType");
            if (clinical.getDiagnosisCode() == null || clinical.getDiagnosisCode().isBlank()) missing.add("clinical.diagnosisCode");
            if (clinical.getDiagnosisName() == null || clinical.getDiagnosisName().isBlank()) missing.add("clinical.diagnosisName");
            if (clinical.getChiefComplaint() == null || clinical.getChiefComplaint().isBlank()) missing.add("clinical.chiefComplaint");
            if (clinical.getSummaryConclusion() == null || clinical.getSummaryConclusion().isBlank()) missing.add("clinical.summaryConclusion");
        } else {
            missing.add("clinical(整体)");
        }

        // content: base64File 和 structData 至少一个
        if (data.getContent() != null) {
            ContentDTO content = data.getContent();
            boolean hasContent = (content.getBase64File() != null && !content.getBase64File().isBlank())
                    || (content.getStructData() != null && !content.getStructData().isBlank());
            if (!hasContent) missing.add("content(base64File或structData至少一个)");
        }

        return missing.isEmpty() ? ValidationResult.ok()
                : ValidationResult.fail(List.of("缺少必填字段: " + String.join(", ", missing)));
    }

    // ========== L4: 内容一致性 ==========

    @Override
    public ValidationResult validateL4Consistency(SourceDataDTO data) {
        // This level returns through warn, never fail, so in validateAll its findings never make
        // the data invalid.
        List<String> warnings = new ArrayList<>();

        // L4-1: 出生日期与身份证号中的日期应一致
        if (data.getPatient() != null && data.getPatient().getIdCardNo() != null
                && data.getPatient().getBirthDate() != null) {
            try {
                // Chars 7 to 14 hold the birth date as YYYYMMDD, so "19900215" becomes 1990-02-15.
                // This step does not check ID_CARD_PATTERN first. A value that is too short or
                // non-numeric throws and is skipped (L1 reports it); a well-formed value with an
                // impossible date such as month 13 is reported below.
                String idCardBirth = data.getPatient().getIdCardNo().substring(6, 14); // YYYYMMDD
                int year = Integer.parseInt(idCardBirth.substring(0, 4));
                int month = Integer.parseInt(idCardBirth.substring(4, 6));
                int day = Integer.parseInt(idCardBirth.substring(6, 8));
                LocalDate idCardDate = LocalDate.of(year, month, day);
                // LocalDate.equals compares year, month and day, so an ID date of 1990-02-15
                // against a birthDate of 1990-02-16 adds the warning.
                if (!idCardDate.equals(data.getPatient().getBirthDate())) {
                    warnings.add("身份证号中的出生日期与birthDate不一致");
                }
            } catch (Exception ignored) {
                // 身份证号格式异常，由L1报告；格式合法而日期不存在时在此报告
                if (ID_CARD_PATTERN.matcher(data.getPatient().getIdCardNo()).matches()) {
                    warnings.add("身份证号中的出生日期无效");
                }
            }
        }

        // L4-2: 性别与身份证号第17位奇偶对照
        if (data.getPatient() != null && data.getPatient().getIdCardNo() != null
                && ID_CARD_PATTERN.matcher(data.getPatient().getIdCardNo()).matches()
                && data.getPatient().getGenderCode() != null) {
            // The pattern just matched guarantees 17 leading digits, so charAt(16) is a digit and
            // getNumericValue returns 0–9. A 17th digit of 7 gives 1 and expects "1"; a 4 gives 0
            // and expects "2".
            char genderDigit = data.getPatient().getIdCardNo().charAt(16); // 第17位
            int genderFromIdCard = Character.getNumericValue(genderDigit) % 2;
            String expectedGender = (genderFromIdCard == 1) ? "1" : "2"; // 奇数男，偶数女
            // genderCode "9" never warns. Any other mismatching value, including codes L2 already
            // rejects such as "0", also gets this warning.
            if (!expectedGender.equals(data.getPatient().getGenderCode())
                    && !"9".equals(data.getPatient().getGenderCode())) {
                warnings.add("身份证号中的性别与genderCode不一致");
            }
        }

        return warnings.isEmpty() ? ValidationResult.ok() : ValidationResult.warn(warnings);
    }

    // ========== 全量校验 ==========

    @Override
    public ValidationResult validateAll(SourceDataDTO data) {
        // All four levels always run, so an L1 failure does not stop later checks. The same
        // problem can appear twice, as with an empty ID number in both L1 and L3.
        List<String> allErrors = new ArrayList<>();
        List<String> allWarnings = new ArrayList<>();

        // L1: 格式合法性
        ValidationResult l1 = validateL1Format(data);
        allErrors.addAll(l1.getErrors());

        // L2: 业务合法性
        ValidationResult l2 = validateL2Business(data);
        allErrors.addAll(l2.getErrors());

        // L3: 完整度
        ValidationResult l3 = validateL3Completeness(data);
        allErrors.addAll(l3.getErrors());

        // L4: 一致性（仅产生警告）
        ValidationResult l4 = validateL4Consistency(data);
        allWarnings.addAll(l4.getWarnings());

        // Valid exactly when allErrors is empty; warnings alone leave the result valid.
        return new ValidationResult(allErrors.isEmpty(), allErrors, allWarnings);
    }
}
