/*
 * Is an unchecked exception carrying a numeric code. GlobalExceptionHandler returns that code and
 * the message in the response body.
 */
package com.weldanex.common.result;

/**
 * 业务异常（非受检），由全局异常处理器转换为 {@link Result#fail(int, String)}。
 */
public class BizException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    /** 错误码 */
    private final int code;

    public BizException(ErrorCode errorCode, String msg) {
        // A null msg falls back to the enum's default text, and the code always comes from the
        // enum.
        super(msg != null ? msg : errorCode.getMsg());
        this.code = errorCode.getCode();
    }

    public BizException(ErrorCode errorCode, String msg, Throwable cause) {
        super(msg != null ? msg : errorCode.getMsg(), cause);
        this.code = errorCode.getCode();
    }

    /**
     * Takes a raw code and uses msg as is, even when it is null.
     */
    public BizException(int code, String msg) {
        super(msg);
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
