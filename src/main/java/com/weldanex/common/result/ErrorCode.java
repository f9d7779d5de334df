/*
 * Pairs each business error with a numeric code and a default message. BizException takes the code
 * from it, and the message when none is given. The leading digits follow HTTP classes: 40401
 * starts with 404, and 50203 falls in the 5xxxx range. GlobalExceptionHandler still answers a
 * BizException with HTTP 200.
 */
package com.weldanex.common.result;

/**
 * 业务错误码。
 * <ul>
 *   <li>400xx 参数错误</li>
 *   <li>401xx / 403xx 认证与权限</li>
 *   <li>404xx 资源不存在</li>
 *   <li>5xxxx 业务处理失败（文档 / 存储 / 加解密 / 检索 / 票据）</li>
 * </ul>
 */
public enum ErrorCode {

    PARAM_ERROR(40001, "参数错误"),
    PARAM_MISSING(40002, "缺少必要参数"),

    AUTH_UNAUTHORIZED(40101, "未登录或登录已失效"),
    PERM_DENIED(40301, "无权限访问"),

    DOC_NOT_FOUND(40401, "文档不存在"),

    /**
     * GlobalExceptionHandler uses only this message, as the fallback text for an unexpected
     * exception without a message. The body code there is 500, not 50000.
     */
    SYSTEM_ERROR(50000, "系统内部错误"),

    DOC_CONVERT_FAILED(50101, "文档转换失败"),
    DOC_DELETE_FAILED(50102, "文档删除失败"),
    DOC_DOWNLOAD_FAILED(50103, "文档下载失败"),
    DOC_EXTRACT_FAILED(50104, "文档内容提取失败"),

    STORAGE_UPLOAD_FAILED(50201, "文件上传失败"),
    STORAGE_DOWNLOAD_FAILED(50202, "文件下载失败"),
    STORAGE_DECRYPT_FAILED(50203, "文件解密失败"),

    CRYPTO_SM4_ERROR(50301, "SM4 加解密失败"),

    ES_SEARCH_ERROR(50401, "检索服务异常"),

    TICKET_CREATE_FAILED(50501, "访问票据创建失败");

    /** 错误码 */
    private final int code;

    /** 默认提示信息 */
    private final String msg;

    ErrorCode(int code, String msg) {
        this.code = code;
        this.msg = msg;
    }

    public int getCode() {
        return code;
    }

    public String getMsg() {
        return msg;
    }
}
