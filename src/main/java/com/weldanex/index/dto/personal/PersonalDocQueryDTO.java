/*
 * Carries the filter and paging parameters for a paged list of a user's files. Omitted fields fall
 * back to the first page of 20, SELF folder scope and newest uploads first.
 */
package com.weldanex.index.dto.personal;

import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.fasterxml.jackson.databind.ser.std.ToStringSerializer;

import jakarta.validation.constraints.Min;

import lombok.Data;

import java.time.LocalDate;

/** 用户文件分页筛选请求体。 */
@Data
public class PersonalDocQueryDTO {
    @Min(value = 1, message = "pageNum 必须 ≥ 1")
    private Integer pageNum = 1;
    @Min(value = 1, message = "pageSize 必须 ≥ 1")
    private Integer pageSize = 20;
    /** 文件夹范围，默认 SELF。 */
    private String folderScope = "SELF";
    /** 文件夹 ID。 */
    @JsonSerialize(using = ToStringSerializer.class)
    private Long folderId;
    private String patientId;
    private String patientNamePrefix;
    /** 诊断关键词。 */
    private String diagnosisKw;
    private String docCategory;
    /** 文件类型。 */
    private String fileTypes;
    /** 标签编码。 */
    private String tagCodes;
    /** 上传时间起始日期。 */
    private LocalDate uploadedFrom;
    private LocalDate uploadedTo;
    /** 排序字段，默认 upload_time。 */
    private String sortBy = "upload_time";
    private String order = "desc";
}
