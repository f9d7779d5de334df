package com.weldanex.index.service;

import com.baomidou.mybatisplus.extension.service.IService;
import com.weldanex.index.entity.DocSourceDataSnapshot;

import java.util.List;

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
    class SnapshotBuildContext {

        // 核心追踪
        private String docId;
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
        private String storeKey;

        // 患者主身份
        private String patientId;
        private String patientName;
        private String idCardHash;
        private String idCardNoEnc;
        private String genderCode;
        private Integer ageAtVisit;
        private String phoneEnc;
        private String phoneHash;

        // 创建人 / 医生信息
        private String creatorId;
        private String creatorName;
        private String creatorDept;
        private String signerTitle;

        // 就诊信息
        private String visitType;
        private String diagnosisCode;
        private String diagnosisName;
        private String chiefComplaint;
        private String summaryConclusion;

        public SnapshotBuildContext() {
        }

        public String getDocId() {
            return docId;
        }

        public void setDocId(String docId) {
            this.docId = docId;
        }

        public Long getFileId() {
            return fileId;
        }

        public void setFileId(Long fileId) {
            this.fileId = fileId;
        }

        public Long getOrgId() {
            return orgId;
        }

        public void setOrgId(Long orgId) {
            this.orgId = orgId;
        }

        public Long getGroupId() {
            return groupId;
        }

        public void setGroupId(Long groupId) {
            this.groupId = groupId;
        }

        public String getDocType() {
            return docType;
        }

        public void setDocType(String docType) {
            this.docType = docType;
        }

        public String getDocTitle() {
            return docTitle;
        }

        public void setDocTitle(String docTitle) {
            this.docTitle = docTitle;
        }

        public String getSourceFormat() {
            return sourceFormat;
        }

        public void setSourceFormat(String sourceFormat) {
            this.sourceFormat = sourceFormat;
        }

        public String getVisitId() {
            return visitId;
        }

        public void setVisitId(String visitId) {
            this.visitId = visitId;
        }

        public String getSourceSystem() {
            return sourceSystem;
        }

        public void setSourceSystem(String sourceSystem) {
            this.sourceSystem = sourceSystem;
        }

        public String getDocCategory() {
            return docCategory;
        }

        public void setDocCategory(String docCategory) {
            this.docCategory = docCategory;
        }

        public String getVisibility() {
            return visibility;
        }

        public void setVisibility(String visibility) {
            this.visibility = visibility;
        }

        public String getStoreKey() {
            return storeKey;
        }

        public void setStoreKey(String storeKey) {
            this.storeKey = storeKey;
        }

        public String getPatientId() {
            return patientId;
        }

        public void setPatientId(String patientId) {
            this.patientId = patientId;
        }

        public String getPatientName() {
            return patientName;
        }

        public void setPatientName(String patientName) {
            this.patientName = patientName;
        }

        public String getIdCardHash() {
            return idCardHash;
        }

        public void setIdCardHash(String idCardHash) {
            this.idCardHash = idCardHash;
        }

        public String getIdCardNoEnc() {
            return idCardNoEnc;
        }

        public void setIdCardNoEnc(String idCardNoEnc) {
            this.idCardNoEnc = idCardNoEnc;
        }

        public String getGenderCode() {
            return genderCode;
        }

        public void setGenderCode(String genderCode) {
            this.genderCode = genderCode;
        }

        public Integer getAgeAtVisit() {
            return ageAtVisit;
        }

        public void setAgeAtVisit(Integer ageAtVisit) {
            this.ageAtVisit = ageAtVisit;
        }

        public String getPhoneEnc() {
            return phoneEnc;
        }

        public void setPhoneEnc(String phoneEnc) {
            this.phoneEnc = phoneEnc;
        }

        public String getPhoneHash() {
            return phoneHash;
        }

        public void setPhoneHash(String phoneHash) {
            this.phoneHash = phoneHash;
        }

        public String getCreatorId() {
            return creatorId;
        }

        public void setCreatorId(String creatorId) {
            this.creatorId = creatorId;
        }

        public String getCreatorName() {
            return creatorName;
        }

        public void setCreatorName(String creatorName) {
            this.creatorName = creatorName;
        }

        public String getCreatorDept() {
            return creatorDept;
        }

        public void setCreatorDept(String creatorDept) {
            this.creatorDept = creatorDept;
        }

        public String getSignerTitle() {
            return signerTitle;
        }

        public void setSignerTitle(String signerTitle) {
            this.signerTitle = signerTitle;
        }

        public String getVisitType() {
            return visitType;
        }

        public void setVisitType(String visitType) {
            this.visitType = visitType;
        }

        public String getDiagnosisCode() {
            return diagnosisCode;
        }

        public void setDiagnosisCode(String diagnosisCode) {
            this.diagnosisCode = diagnosisCode;
        }

        public String getDiagnosisName() {
            return diagnosisName;
        }

        public void setDiagnosisName(String diagnosisName) {
            this.diagnosisName = diagnosisName;
        }

        public String getChiefComplaint() {
            return chiefComplaint;
        }

        public void setChiefComplaint(String chiefComplaint) {
            this.chiefComplaint = chiefComplaint;
        }

        public String getSummaryConclusion() {
            return summaryConclusion;
        }

        public void setSummaryConclusion(String summaryConclusion) {
            this.summaryConclusion = summaryConclusion;
        }
    }
}
