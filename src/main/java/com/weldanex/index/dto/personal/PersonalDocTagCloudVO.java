/*
 * One tag in the user's tag cloud, with the number of documents that carry it. source tells
 * whether the code belongs to a personal tag or a system tag.
 */
package com.weldanex.index.dto.personal;

import io.swagger.v3.oas.annotations.media.Schema;
import lombok.Data;

/** 我的标签云中的一项（按 docCount 降序）。 */
@Data
@Schema(description = "标签云项")
public class PersonalDocTagCloudVO {

    @Schema(description = "标签编码")
    private String code;

    @Schema(description = "标签名称")
    private String name;

    @Schema(description = "标签颜色")
    private String color;

    @Schema(description = "来源：PERSONAL / SYSTEM")
    private String source;

    /** 被 Comparator.comparingInt 拆箱，服务端总是先置 0 再累加 */
    @Schema(description = "打了该标签的文档数")
    private Integer docCount;
}
