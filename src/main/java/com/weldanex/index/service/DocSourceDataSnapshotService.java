/*
 * Declares the service that stores a snapshot of the source business data, such as patient, doctor
 * and visit fields, when a document is archived. Extending IService gives the usual MyBatis-Plus
 * CRUD methods on DocSourceDataSnapshot, and the added methods build a snapshot from a
 * SnapshotBuildContext and look snapshots up by document, patient, department or organization. The
 * context is a Lombok @Data holder whose fields match the entity's columns. Callers must fill in
 * the hashed and encrypted identity and phone values before createSnapshot, because the context
 * carries only those derived values.
 */
package com.weldanex.index.service;

import com.baomidou.mybatisplus.extension.service.IService;
import com.weldanex.index.entity.DocSourceDataSnapshot;

import java.util.List;

import lombok.Data;

/**
 * 业务数据快照服务接口。
 * 归档时将源业务数据（患者、医生、就诊信息等）落为快照，供统计与检索使用。
 */
public interface DocSourceDataSnapshotService extends IService<DocSourceDataSnapshot> {

    /**
     * 创建快照。
     *
     * @param context 快照构建上下文
     * @return 已保存的快照（含生成的 ID）
     */
    DocSourceDataSnapshot createSnapshot(SnapshotBuildContext context);

    /**
     * 根据文档业务ID查询快照。
     *
     * @param docId 文档业务ID
     * @return 快照，不存在时返回 null
     */
    DocSourceDataSnapshot getByDocId(String docId);

    /**
     * 根据患者ID查询快照列表（按创建时间倒序）。
     *
     * @param patientId 患者ID
     * @return 快照列表
     */
    List<DocSourceDataSnapshot> listByPatientId(String patientId);

    /**
     * 根据创建科室查询快照列表（按创建时间倒序）。
     *
     * @param creatorDept 科室编码
     * @return 快照列表
     */
    List<DocSourceDataSnapshot> listByCreatorDept(String creatorDept);

    /**
     * 根据机构ID查询快照列表（按创建时间倒序）。
     *
     * @param orgId 机构ID
     * @return 快照列表
     */
    List<DocSourceDataSnapshot> listByOrgId(Long orgId);

    /**
     * 快照构建上下文。
     * <p>
     * 字段与快照实体一一对应；身份证号、手机号需由调用方预先计算哈希与密文。
     */
    @Data
    class SnapshotBuildContext {

        // 核心追踪
        private String docId;
        /**
         * The context keeps fileId, orgId and groupId as Long values and docId as a String, so
         * callers must pass each in the matching type.
         */
        private Long fileId;
        private Long orgId;
        private Long groupId;

        // 文档业务属性
        private String docType;
        private String docTitle;
        private String sourceFormat;
        private String visitId;
        private String sourceSystem;
        private String docCategory;
        private String visibility;
        /**
         * storeKey is the storage key of the archived file, the same kind of key that
         * StorageService uses.
         */
        private String storeKey;

        // 患者主身份
        private String patientId;
        private String patientName;
        /**
         * Both the hash and the ciphertext come from the caller; the hash supports lookups by
         * exact match without decrypting the number.
         */
        private String idCardHash;
        private String idCardNoEnc;
        private String genderCode;
        /**
         * Age is the patient's age at the visit, stored as a number computed by the caller.
         */
        private Integer ageAtVisit;
        /**
         * The phone number is carried the same way as the ID card: as ciphertext for storage and
         * as a hash for matching.
         */
        private String phoneEnc;
        private String phoneHash;

        // 创建人 / 医生信息
        private String creatorId;
        private String creatorName;
        /**
         * creatorDept holds the department code that listByCreatorDept takes as its argument.
         */
        private String creatorDept;
        private String signerTitle;

        // 就诊信息
        private String visitType;
        private String diagnosisCode;
        private String diagnosisName;
        private String chiefComplaint;
        private String summaryConclusion;
    }
}
