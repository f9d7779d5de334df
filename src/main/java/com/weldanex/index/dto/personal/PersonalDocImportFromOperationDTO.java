/*
 * Carries one result file from a user-operations record into a personal document import: where the
 * file sits in storage, its name and type, size, encryption and hash details, plus an optional
 * title and remark. Only storeKey and fileName carry @NotBlank, so only those two are rejected
 * when blank, and only once a caller runs bean validation; every other field may be null. The
 * class holds plain mutable fields with paired getters and setters and computes nothing, so any
 * defaults named in the schema text must be supplied by whoever reads it.
 */
package com.weldanex.index.dto.personal;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.validation.constraints.NotBlank;

/**
 * 操作结果单条入馆项（ofd-user-operations → personal_doc）。
 */
@Schema(description = "ofd-user-operations 操作结果单条入馆项")
public class PersonalDocImportFromOperationDTO {

    /**
     * Kept only for tracing; nothing here requires it or checks that it matches a real record.
     */
    @Schema(description = "来源 ofd_user_operation_record.record_id，可选，用于溯源审计")
    private String recordId;

    @Schema(description = "操作大类编码：DOWNLOAD/MERGE/OUTGOING/ENCAPSULATION/ADD_ATTACHMENT/VALIDATE/DESENSITIZE/ATOMIC")
    private String operationCategory;

    @Schema(description = "底层能力编码，如 DOC_CONVERT_OFD_TO_PDF 等", example = "DOC_CONVERT_OFD_TO_PDF")
    private String abilityCode;

    @Schema(description = "结果文件在 MinIO 的存储路径（跨模块交互唯一 Key）", requiredMode = Schema.RequiredMode.REQUIRED,
            example = "med-process/output/20260710/convert_123.ofd")
    @NotBlank(message = "storeKey 不能为空")
    private String storeKey;

    @Schema(description = "文件名称（含扩展名）", requiredMode = Schema.RequiredMode.REQUIRED, example = "病历1-转换后.pdf")
    @NotBlank(message = "fileName 不能为空")
    private String fileName;

    /**
     * Stays null when not sent; this class does no extension-based inference itself.
     */
    @Schema(description = "文件类型；默认根据扩展名推断，无法推断时为 OFD_H")
    private String fileType;

    @Schema(description = "文件字节数")
    private Long fileSize;

    @Schema(description = "MIME 类型；默认 application/octet-stream")
    private String mimeType;

    @Schema(description = "存储类型；默认 MINIO")
    private String storeType;

    /**
     * Free text: no constraint limits it to the listed values, and no check ties it to sm4KeyHex
     * being present.
     */
    @Schema(description = "加密类型：NONE / SM4；默认 NONE")
    private String encryptType;

    @Schema(description = "SM4 加密密钥（HEX）；encryptType=SM4 时使用")
    private String sm4KeyHex;

    @Schema(description = "SM3 哈希值；完整性校验用")
    private String sm3Hash;

    /**
     * Blank handling and the fallback to fileName are left to the consumer; the field is stored as
     * given.
     */
    @Schema(description = "可选：入馆时的自定义标题；为空则使用 fileName")
    private String customTitle;

    @Schema(description = "可选：备注")
    private String remark;

    /**
     * Accessors are bare field reads and writes with no validation or copying.
     */
    public String getRecordId()                 { return recordId; }
    public void setRecordId(String v)           { this.recordId = v; }
    public String getOperationCategory()        { return operationCategory; }
    public void setOperationCategory(String v)  { this.operationCategory = v; }
    public String getAbilityCode()              { return abilityCode; }
    public void setAbilityCode(String v)        { this.abilityCode = v; }
    public String getStoreKey()                 { return storeKey; }
    public void setStoreKey(String v)           { this.storeKey = v; }
    public String getFileName()                 { return fileName; }
    public void setFileName(String v)           { this.fileName = v; }
    public String getFileType()                 { return fileType; }
    public void setFileType(String v)           { this.fileType = v; }
    public Long getFileSize()                   { return fileSize; }
    public void setFileSize(Long v)             { this.fileSize = v; }
    public String getMimeType()                 { return mimeType; }
    public void setMimeType(String v)           { this.mimeType = v; }
    public String getStoreType()                { return storeType; }
    public void setStoreType(String v)          { this.storeType = v; }
    public String getEncryptType()              { return encryptType; }
    public void setEncryptType(String v)        { this.encryptType = v; }
    public String getSm4KeyHex()                { return sm4KeyHex; }
    public void setSm4KeyHex(String v)          { this.sm4KeyHex = v; }
    public String getSm3Hash()                  { return sm3Hash; }
    public void setSm3Hash(String v)            { this.sm3Hash = v; }
    public String getCustomTitle()              { return customTitle; }
    public void setCustomTitle(String v)        { this.customTitle = v; }
    public String getRemark()                   { return remark; }
    public void setRemark(String v)             { this.remark = v; }
}
