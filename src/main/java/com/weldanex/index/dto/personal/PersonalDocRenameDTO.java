/*
 * Carries a document's new title; a null, blank or over-500-character title fails validation.
 */
package com.weldanex.index.dto.personal;

import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.Size;

import lombok.Data;

/** 文档重命名请求体。 */
@Data
public class PersonalDocRenameDTO {

    @NotBlank(message = "标题不能为空")
    @Size(max = 500, message = "标题不能超过 500 字符")
    private String customTitle;
}
