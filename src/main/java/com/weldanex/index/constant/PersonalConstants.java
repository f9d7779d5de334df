/*
 * Collects the personal-center error codes, numeric limits and naming constants, plus an OFD
 * file-type check. The error codes run from 41001 to 41012 and each value is distinct. The limits
 * bound folder depth at 6, most batch operations at 100 documents, tag batches at 20 tags, and OFD
 * merges to between 2 and 50 documents. The tag prefix template is a format string: a userId of 42
 * yields "P_42_". isOfdType matches after trimming and ignoring case, whereas OFD_FILE_TYPES,
 * built with Set.of, matches only the exact strings "OFD" and "OFD-H".
 */
package com.weldanex.index.constant;

import java.util.Set;

/**
 * 个人中心常量字典
 */
public final class PersonalConstants {

    /**
     * The private constructor keeps this constant holder from being instantiated.
     */
    private PersonalConstants() {
        // 工具类禁止实例化
    }

    // ==================== 错误码 ====================

    /** 错误码：文件夹不存在 */
    public static final int CODE_FOLDER_NOT_FOUND = 41001;

    /** 错误码：文件夹同名冲突 */
    public static final int CODE_FOLDER_DUPLICATE_NAME = 41002;

    /** 错误码：文件夹非空（删除） */
    public static final int CODE_FOLDER_NOT_EMPTY = 41003;

    /** 错误码：文件夹层级环检测（剪切） */
    public static final int CODE_FOLDER_CYCLE_DETECTED = 41004;

    /** 错误码：文档不存在或不属于当前用户 */
    public static final int CODE_DOC_NOT_FOUND = 41005;

    /** 错误码：当前文件夹下文档同文件名重复 */
    public static final int CODE_DOC_DUPLICATE_FILE = 41006;

    /** 错误码：用户无操作权限 */
    public static final int CODE_DOC_PERM_DENIED = 41007;

    /** 错误码：文档非 OFD 格式（合并用） */
    public static final int CODE_DOC_NOT_OFD = 41008;

    /** 错误码：异步任务不存在或不属于当前用户 */
    public static final int CODE_TASK_NOT_FOUND = 41009;

    /** 错误码：异步任务已过期 */
    public static final int CODE_TASK_EXPIRED = 41010;

    /** 错误码：批量操作数量超过上限 */
    public static final int CODE_BATCH_LIMIT_EXCEEDED = 41011;

    /** 错误码：搜索结果为空 */
    public static final int CODE_SEARCH_EMPTY = 41012;

    // ==================== 数值阈值 ====================

    /** 文件夹层级最大深度 */
    public static final int FOLDER_MAX_LEVEL = 6;

    /** 批量复制入库上限 */
    public static final int BATCH_COPY_IN_MAX = 100;

    /** 批量移动上限 */
    public static final int BATCH_DOC_MOVE_MAX = 100;

    /** 批量删除上限 */
    public static final int BATCH_DOC_DELETE_MAX = 100;

    /** 批量 ZIP 下载上限 */
    public static final int BATCH_ZIP_DOWNLOAD_MAX = 100;

    /** OFD 合并最大文档数 */
    public static final int MERGE_DOC_MAX = 50;

    /** OFD 合并最小文档数 */
    public static final int MERGE_DOC_MIN = 2;

    /** 批量标签最大操作文档数 */
    public static final int BATCH_TAG_DOC_MAX = 100;

    /** 批量标签每次最多包含标签数 */
    public static final int BATCH_TAG_TAG_MAX = 20;

    /** 异步任务输出过期时间（小时） */
    public static final int TASK_OUTPUT_TTL_HOURS = 24;

    /** 个人标签前缀模板：P_{userId}_（用户隔离） */
    public static final String PERSONAL_TAG_PREFIX_TEMPLATE = "P_%s_";

    /** 个人根文件夹名称 */
    public static final String ROOT_FOLDER_NAME = "我的文档库";

    /** 个人根文件夹路径 */
    public static final String ROOT_FOLDER_PATH = "/";

    /** 支持的 OFD 文件类型 */
    public static final String FILE_TYPE_OFD = "OFD";

    /** OFD-H 文件类型 */
    public static final String FILE_TYPE_OFD_H = "OFD-H";

    /**
     * OFD 相关文件类型集合（OFD / OFD-H）
     */
    @Deprecated
    public static final Set<String> OFD_FILE_TYPES = Set.of(FILE_TYPE_OFD, FILE_TYPE_OFD_H);

    /**
     * @param fileType file_info.file_type 字符串
     * @return 是否为 OFD / OFD-H（去除首尾空白后不区分大小写）
     */
    public static boolean isOfdType(String fileType) {
        // A null file type counts as not OFD instead of throwing.
        if (fileType == null) {
            return false;
        }
        // Surrounding whitespace is removed first, so " ofd-h " still matches.
        String t = fileType.trim();
        // Case-insensitive equality against both accepted types: "Ofd" and "OFD-H" give true,
        // while "OFDX" gives false because only whole values match.
        return FILE_TYPE_OFD.equalsIgnoreCase(t) || FILE_TYPE_OFD_H.equalsIgnoreCase(t);
    }
}
