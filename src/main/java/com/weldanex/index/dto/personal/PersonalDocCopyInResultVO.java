/*
 * Reports the outcome of copying source records into personal documents: how many succeeded, were
 * skipped as duplicates, or failed, plus the new document IDs and one entry per failure.
 */
package com.weldanex.index.dto.personal;

import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.fasterxml.jackson.databind.ser.std.ToStringSerializer;

import lombok.Data;

import java.util.ArrayList;
import java.util.List;

/**
 * 源病历拷入结果（含跳过 / 部分失败分组）
 */
@Data
public class PersonalDocCopyInResultVO {

    /** 成功拷贝数 */
    private Integer successCount;

    /** 重复跳过数 */
    private Integer skippedCount;

    /** 失败数 */
    private Integer failCount;

    /** 成功拷贝后的 personal_doc ID 列表 */
    @JsonSerialize(contentUsing = ToStringSerializer.class)
    private List<Long> successDocIds = new ArrayList<>();

    /** 失败详情 */
    private List<FailItem> fails = new ArrayList<>();

    /**
     * One source record that failed to copy, with a numeric code and a text reason.
     */
    @Data
    public static class FailItem {
        /**
         * Written as a JSON string, like the other ID fields here.
         */
        @JsonSerialize(using = ToStringSerializer.class)
        private Long indexId;
        private Integer code;
        private String reason;
    }
}
