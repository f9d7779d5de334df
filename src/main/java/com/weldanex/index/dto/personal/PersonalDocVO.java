/*
 * Row of the personal document list. It combines stored-file details, fields describing the source
 * medical record (patient, diagnosis, category), the user's own title, pin flag, view statistics
 * and remark, plus a compact tag list. Of the Long fields, only id and folderId are written as
 * strings; fileSize stays numeric.
 */
package com.weldanex.index.dto.personal;

import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.fasterxml.jackson.databind.ser.std.ToStringSerializer;

import io.swagger.v3.oas.annotations.media.Schema;
import lombok.Data;

import java.time.LocalDateTime;
import java.util.List;

/** 个人文档列表项。 */
@Data
@Schema(description = "个人文档")
public class PersonalDocVO {

    /** 以字符串输出，避免大 ID 在 JavaScript 中丢精度 */
    @JsonSerialize(using = ToStringSerializer.class)
    @Schema(description = "文档ID")
    private Long id;

    @JsonSerialize(using = ToStringSerializer.class)
    @Schema(description = "所在目录ID")
    private Long folderId;

    /**
     * The title is chosen by precedence. With customTitle "Q3 notes" it shows that. With no custom
     * title but a source title, it shows the source title. With neither, it falls back to
     * fileName.
     */
    @Schema(description = "显示标题：自定义标题 > 源病历标题 > 文件名")
    private String title;

    @Schema(description = "来源类型")
    private String sourceType;

    @Schema(description = "源病历标题")
    private String sourceDocTitle;

    @Schema(description = "自定义标题")
    private String customTitle;

    @Schema(description = "文件名")
    private String fileName;

    @Schema(description = "文件类型")
    private String fileType;

    @Schema(description = "文件大小（字节）")
    private Long fileSize;

    @Schema(description = "患者ID")
    private String patientId;

    @Schema(description = "患者姓名")
    private String patientName;

    @Schema(description = "诊断")
    private String diagnosis;

    @Schema(description = "文档分类")
    private String docCategory;

    /**
     * Integer flag rather than boolean; the schema text describes only the values 0 and 1.
     */
    @Schema(description = "置顶标志（0/1）")
    private Integer pinFlag;

    @Schema(description = "阅览次数")
    private Integer viewCount;

    @Schema(description = "最近阅览时间")
    private LocalDateTime lastViewTime;

    @Schema(description = "创建时间")
    private LocalDateTime createTime;

    @Schema(description = "备注")
    private String remark;

    /**
     * Compact tags without the attach time that PersonalDocTagVO carries. source still tells
     * personal from system.
     */
    @Schema(description = "标签")
    private List<TagVO> tags;

    /** 文档上的标签（精简）。 */
    @Data
    @Schema(description = "文档标签（精简）")
    public static class TagVO {

        @Schema(description = "标签编码")
        private String code;

        @Schema(description = "标签名称")
        private String name;

        @Schema(description = "标签颜色")
        private String color;

        @Schema(description = "来源：PERSONAL / SYSTEM")
        private String source;
    }
}
