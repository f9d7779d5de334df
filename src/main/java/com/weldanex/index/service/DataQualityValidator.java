package com.weldanex.index.service;

import com.weldanex.api.dto.SourceDataDTO;

import java.util.ArrayList;
import java.util.List;

/**
 * 数据质量校验器接口。
 * 四级校验：L1 格式合法性 → L2 业务合法性 → L3 必填完整度 → L4 内容一致性（仅告警）。
 */
public interface DataQualityValidator {

    /**
     * L1：格式合法性校验。
     *
     * @param data 源业务数据
     * @return 校验结果
     */
    ValidationResult validateL1Format(SourceDataDTO data);

    /**
     * L2：业务合法性校验（枚举值、编码规范）。
     *
     * @param data 源业务数据
     * @return 校验结果
     */
    ValidationResult validateL2Business(SourceDataDTO data);

    /**
     * L3：必填字段完整度校验。
     *
     * @param data 源业务数据
     * @return 校验结果
     */
    ValidationResult validateL3Completeness(SourceDataDTO data);

    /**
     * L4：内容一致性校验，只产生告警。
     *
     * @param data 源业务数据
     * @return 校验结果
     */
    ValidationResult validateL4Consistency(SourceDataDTO data);

    /**
     * 全量校验：依次执行 L1~L4 并汇总错误与告警。
     *
     * @param data 源业务数据
     * @return 汇总后的校验结果
     */
    ValidationResult validateAll(SourceDataDTO data);

    /**
     * 校验结果。
     * <p>
     * errors、warnings 始终非 null，便于调用方直接汇总。
     */
    class ValidationResult {

        private final boolean valid;
        private final List<String> errors;
        private final List<String> warnings;

        public ValidationResult(boolean valid, List<String> errors, List<String> warnings) {
            this.valid = valid;
            this.errors = errors != null ? errors : new ArrayList<>();
            this.warnings = warnings != null ? warnings : new ArrayList<>();
        }

        /**
         * 校验通过，无错误无告警。
         */
        public static ValidationResult ok() {
            return new ValidationResult(true, new ArrayList<>(), new ArrayList<>());
        }

        /**
         * 校验失败。
         *
         * @param errors 错误信息列表
         */
        public static ValidationResult fail(List<String> errors) {
            return new ValidationResult(false, errors, new ArrayList<>());
        }

        /**
         * 校验通过但有告警。
         *
         * @param warnings 告警信息列表
         */
        public static ValidationResult warn(List<String> warnings) {
            return new ValidationResult(true, new ArrayList<>(), warnings);
        }

        public boolean isValid() {
            return valid;
        }

        public List<String> getErrors() {
            return errors;
        }

        public List<String> getWarnings() {
            return warnings;
        }
    }
}
