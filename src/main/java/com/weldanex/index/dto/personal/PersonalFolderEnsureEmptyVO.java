package com.weldanex.index.dto.personal;

import lombok.Data;

/**
 * 文件夹"空可删"预检返回体。
 */
@Data
public class PersonalFolderEnsureEmptyVO {

    /** 该夹直接子夹数 */
    private Integer childFolderCount;

    /** 该夹直挂文档数 */
    private Integer docCount;

    /** 该子树累计文档数 */
    private Integer subtreeDocCount;

    /** 是否可删 */
    private Boolean canDelete;

    /** 是否为根夹 */
    private Boolean isRoot;
}
