/*
 * Groups document views under one organisation. docCount is its own field and is not computed from
 * docList, so whoever fills the group must keep the two consistent.
 */
package com.weldanex.index.dto;

import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.fasterxml.jackson.databind.ser.std.ToStringSerializer;

import io.swagger.v3.oas.annotations.media.Schema;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.util.List;

/**
 * 按机构分组的文档列表VO
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
@Schema(description = "按机构分组的文档列表")
public class OrgDocGroupVO {

    /**
     * Sent as a JSON string so large IDs stay exact in JavaScript. type = "string" makes the
     * OpenAPI schema match what is actually sent.
     */
    @JsonSerialize(using = ToStringSerializer.class)
    @Schema(description = "机构ID", type = "string")
    private Long orgId;

    @Schema(description = "机构名称")
    private String orgName;

    @Schema(description = "机构编码")
    private String orgCode;

    @Schema(description = "该机构下的文档列表")
    private List<FilesIndexVO> docList;

    @Schema(description = "文档数量")
    private Integer docCount;
}
