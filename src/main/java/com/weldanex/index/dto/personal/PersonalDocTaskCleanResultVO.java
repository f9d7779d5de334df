package com.weldanex.index.dto.personal;

import lombok.Data;

/** 私有文档清理结果。 */
@Data
public class PersonalDocTaskCleanResultVO {

    /** 清理条数 */
    private Integer cleanedCount;

    /** MinIO 清理条数 */
    private Integer cleanedMinioCount;

    /** 总释放字节数 */
    private Long freedBytes;
}
