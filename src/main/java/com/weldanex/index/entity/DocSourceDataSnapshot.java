/*
 * Maps one row of doc_source_data_snapshot, holding a document's source-side details: its file,
 * organisation and group, the visit and patient it concerns, its creator and signer, and the
 * clinical summary. docId is a text identifier, while fileId, orgId and groupId are numeric and
 * sent to clients as strings. The ID card number and phone are held only as hash and ciphertext
 * pairs. createTime is the one timestamp and is filled on insert.
 */
package com.weldanex.index.entity;

import com.baomidou.mybatisplus.annotation.FieldFill;
import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableField;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;

import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.fasterxml.jackson.databind.ser.std.ToStringSerializer;

import java.time.LocalDateTime;

/**
 * 源数据快照
 * 映射数据库表 {@code doc_source_data_snapshot}
 * 作为接口响应直接返回，Long 类型的 ID 序列化为字符串，避免前端 JavaScript 丢失精度
 */
@TableName("doc_source_data_snapshot")
public class DocSourceDataSnapshot {

    /** 主键：ASSIGN_ID（雪花算法） */
    @TableId(type = IdType.ASSIGN_ID)
    @JsonSerialize(using = ToStringSerializer.class)
    private Long id;

    /** 文档 ID（UUID） */
    private String docId;

    /** 文件 ID（files_info.id） */
    @JsonSerialize(using = ToStringSerializer.class)
    private Long fileId;

    /** 机构 ID */
    @JsonSerialize(using = ToStringSerializer.class)
    private Long orgId;

    /** 群组 ID */
    @JsonSerialize(using = ToStringSerializer.class)
    private Long groupId;

    /** 文档类型 */
    private String docType;

    /** 文档标题 */
    private String docTitle;

    /** 源文件格式 */
    private String sourceFormat;

    /** 就诊号 */
    private String visitId;

    /** 来源系统 */
    private String sourceSystem;

    /** 文档分类 */
    private String docCategory;

    /** 可见性 */
    private String visibility;

    /** 存储键 */
    private String storeKey;

    /** 患者 ID */
    private String patientId;

    /** 患者姓名 */
    private String patientName;

    /** 身份证号哈希 */
    private String idCardHash;

    /** 身份证号密文（SM4） */
    private String idCardNoEnc;

    /** 性别编码 */
    private String genderCode;

    /** 就诊时年龄 */
    private Integer ageAtVisit;

    /** 手机号密文 */
    private String phoneEnc;

    /** 手机号哈希 */
    private String phoneHash;

    /** 创建人 ID */
    private String creatorId;

    /** 创建人姓名 */
    private String creatorName;

    /** 创建人科室 */
    private String creatorDept;

    /** 签名人职称 */
    private String signerTitle;

    /** 就诊类型 */
    private String visitType;

    /** 诊断编码 */
    private String diagnosisCode;

    /** 诊断名称 */
    private String diagnosisName;

    /** 主诉 */
    private String chiefComplaint;

    /** 小结结论 */
    private String summaryConclusion;

    /** 创建时间，插入时自动填充 */
    @TableField(fill = FieldFill.INSERT)
    private LocalDateTime createTime;

    /**
     * Assigned by MyBatis-Plus on insert when null, and written to JSON as a string.
     */
    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    /**
     * Text identifier separate from the numeric fileId. The field comment calls it a UUID, so it
     * is compared as a string and never parsed as a number.
     */
    public String getDocId() {
        return docId;
    }

    public void setDocId(String docId) {
        this.docId = docId;
    }

    /**
     * Numeric reference to files_info.id, written as a JSON string so values beyond JavaScript's
     * 53-bit integer range stay exact.
     */
    public Long getFileId() {
        return fileId;
    }

    public void setFileId(Long fileId) {
        this.fileId = fileId;
    }

    /**
     * Written as a string in JSON, like the other numeric IDs in this class.
     */
    public Long getOrgId() {
        return orgId;
    }

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }

    /**
     * Boxed Long, so a snapshot without a group keeps null here.
     */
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

    /**
     * Passed through as plain text; nothing in this class checks its format.
     */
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

    /**
     * Pairs with idCardNoEnc. The hash lets a number be matched by hashing the input, while the
     * ciphertext keeps the number recoverable.
     */
    public String getIdCardHash() {
        return idCardHash;
    }

    public void setIdCardHash(String idCardHash) {
        this.idCardHash = idCardHash;
    }

    public String getIdCardNoEnc() {
        return idCardNoEnc;
    }

    /**
     * This class neither encrypts nor decrypts. The setter expects text that is already encrypted,
     * and the getter returns it unchanged.
     */
    public void setIdCardNoEnc(String idCardNoEnc) {
        this.idCardNoEnc = idCardNoEnc;
    }

    /**
     * Holds a code rather than display text; nothing here maps it to a label.
     */
    public String getGenderCode() {
        return genderCode;
    }

    public void setGenderCode(String genderCode) {
        this.genderCode = genderCode;
    }

    /**
     * Boxed, so an unknown age stays null instead of reading as 0.
     */
    public Integer getAgeAtVisit() {
        return ageAtVisit;
    }

    public void setAgeAtVisit(Integer ageAtVisit) {
        this.ageAtVisit = ageAtVisit;
    }

    /**
     * Like idCardNoEnc, this is stored and returned exactly as set, with no conversion here.
     */
    public String getPhoneEnc() {
        return phoneEnc;
    }

    public void setPhoneEnc(String phoneEnc) {
        this.phoneEnc = phoneEnc;
    }

    /**
     * Hash half of the phone pair, following the same hash-plus-ciphertext pattern as the ID card
     * fields.
     */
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

    /**
     * The code and diagnosisName are kept side by side, and nothing in this class keeps them
     * consistent with each other.
     */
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

    /**
     * The only timestamp, filled on insert. There is no update-time field, so later edits leave no
     * time mark in this row.
     */
    public LocalDateTime getCreateTime() {
        return createTime;
    }

    public void setCreateTime(LocalDateTime createTime) {
        this.createTime = createTime;
    }
}
