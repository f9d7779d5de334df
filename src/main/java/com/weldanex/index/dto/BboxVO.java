package com.weldanex.index.dto;

import io.swagger.v3.oas.annotations.media.Schema;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 标注区域坐标（页面坐标系）。
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
@Schema(description = "标注区域")
public class BboxVO {

    @Schema(description = "左上角 X")
    private Double x;

    @Schema(description = "左上角 Y")
    private Double y;

    @Schema(description = "宽度")
    private Double width;

    @Schema(description = "高度")
    private Double height;
}
