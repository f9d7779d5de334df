/*
 * Body for setting a document's remark. Validation rejects more than 500 characters, and a null
 * remark passes because @Size ignores null.
 */
package com.weldanex.index.dto.personal;

import io.swagger.v3.oas.annotations.media.Schema;
import jakarta.validation.constraints.Size;
import lombok.Data;

/** 文档备注修改请求体。空串或 null 表示清空备注。 */
@Data
@Schema(description = "文档备注修改请求")
public class PersonalDocRemarkDTO {

    @Size(max = 500, message = "备注不能超过 500 字符")
    @Schema(description = "备注（最多 500 字符）")
    private String remark;
}
