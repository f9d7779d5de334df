package com.weldanex.index.dto.personal;

import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.fasterxml.jackson.databind.ser.std.ToStringSerializer;
import com.weldanex.index.constant.PersonalConstants;

import jakarta.validation.constraints.NotEmpty;
import jakarta.validation.constraints.NotNull;
import jakarta.validation.constraints.Size;

import lombok.Data;

import java.util.List;

/**
 * 源病历拷入我的资料入参
 */
@Data
public class PersonalDocCopyInDTO {

    /** 目标目录 ID */
    @NotNull(message = "目标目录ID不能为空")
    @JsonSerialize(using = ToStringSerializer.class)
    private Long folderId;

    /**
     * 源病历 file_info_id 列表（1~100 个）
     */
    @NotEmpty(message = "源病历ID列表不能为空")
    @Size(max = PersonalConstants.BATCH_COPY_IN_MAX, message = "单次入馆最多 100 份")
    @JsonSerialize(contentUsing = ToStringSerializer.class)
    private List<Long> sourceFileInfoIds;
}
