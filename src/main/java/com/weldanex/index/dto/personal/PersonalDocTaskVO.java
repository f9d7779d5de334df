/*
 * Status view of a personal document's background conversion or merge task. status holds a code
 * and statusDesc its display text. The output fields describe the produced file and its expiry,
 * and errorMsg carries the failure text.
 */
package com.weldanex.index.dto.personal;

import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.fasterxml.jackson.databind.ser.std.ToStringSerializer;

import io.swagger.v3.oas.annotations.media.Schema;
import lombok.Data;

import java.time.LocalDateTime;

/** 个人文档异步任务（转换/合并）视图。 */
@Data
@Schema(description = "个人文档异步任务")
public class PersonalDocTaskVO {

    /** 以字符串输出，避免大 ID 在 JavaScript 中丢精度 */
    @JsonSerialize(using = ToStringSerializer.class)
    @Schema(description = "任务ID")
    private Long taskId;

    @Schema(description = "任务类型")
    private String taskType;

    @Schema(description = "任务状态编码")
    private String status;

    @Schema(description = "任务状态描述")
    private String statusDesc;

    /**
     * Progress out of 100, so 40 means the task is two-fifths done. Being a boxed Integer, it is
     * null if never set.
     */
    @Schema(description = "进度（0-100）")
    private Integer progress;

    @Schema(description = "目标格式")
    private String targetFormat;

    @Schema(description = "错误信息")
    private String errorMsg;

    @Schema(description = "输出文件名")
    private String outputFileName;

    @Schema(description = "输出文件大小（字节）")
    private Long outputFileSize;

    @Schema(description = "输出过期时间")
    private LocalDateTime expireTime;

    @Schema(description = "创建时间")
    private LocalDateTime createTime;
}
