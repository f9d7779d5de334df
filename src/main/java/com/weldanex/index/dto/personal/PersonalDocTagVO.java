/*
 * One tag as attached to a document. createTime records when it was attached, and source marks it
 * as personal or system. It shares code, name, color and source with PersonalDocTagCloudVO.
 */
package com.weldanex.index.dto.personal;

import io.swagger.v3.oas.annotations.media.Schema;
import lombok.Data;

import java.time.LocalDateTime;

/** 文档上的一个标签。 */
@Data
@Schema(description = "文档标签")
public class PersonalDocTagVO {

    @Schema(description = "标签编码")
    private String code;

    @Schema(description = "标签名称")
    private String name;

    @Schema(description = "标签颜色")
    private String color;

    @Schema(description = "来源：PERSONAL / SYSTEM")
    private String source;

    @Schema(description = "打标时间")
    private LocalDateTime createTime;
}
