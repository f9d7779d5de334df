/*
 * Defines the JSON envelope that every endpoint returns, with a numeric code, a message and an
 * optional payload. The static factories build the three shapes: success, with or without data,
 * and failure, from an ErrorCode or from a raw code. Callers test the outcome with isSuccess
 * instead of comparing codes themselves.
 */
package com.weldanex.common.result;

import com.fasterxml.jackson.annotation.JsonIgnore;

/**
 * 统一响应体：{@code {code, msg, data}}，code 为 200 表示成功。
 *
 * @param <T> 业务数据类型
 */
public class Result<T> {

    /** 成功响应码 */
    public static final int SUCCESS_CODE = 200;

    /** 响应码 */
    private int code;

    /** 提示信息 */
    private String msg;

    /** 业务数据 */
    private T data;

    /** 供 Jackson / Feign 反序列化使用 */
    public Result() {
    }

    /**
     * Takes the three fields as given and applies no defaulting; the static factories are the
     * usual way in.
     */
    public Result(int code, String msg, T data) {
        this.code = code;
        this.msg = msg;
        this.data = data;
    }

    /** 成功，无数据 */
    public static <T> Result<T> success() {
        return new Result<>(SUCCESS_CODE, "操作成功", null);
    }

    /** 成功，携带数据 */
    public static <T> Result<T> success(T data) {
        return new Result<>(SUCCESS_CODE, "操作成功", data);
    }

    /** 失败，使用错误码枚举并指定提示信息 */
    public static <T> Result<T> fail(ErrorCode errorCode, String msg) {
        // A null msg falls back to the enum's own message, so passing null keeps the standard text
        // for that error code.
        return new Result<>(errorCode.getCode(), msg != null ? msg : errorCode.getMsg(), null);
    }

    /** 失败，指定数值响应码 */
    public static <T> Result<T> fail(int code, String msg) {
        return new Result<>(code, msg, null);
    }

    /** 错误，指定数值响应码 */
    public static <T> Result<T> error(int code, String msg) {
        // Builds the same shape as fail(int, String): the given code and message with null data.
        return new Result<>(code, msg, null);
    }

    /** 是否成功（code == 200），不参与序列化 */
    @JsonIgnore
    public boolean isSuccess() {
        // Only exactly 200 counts as success, so any other code, even 201, reports false.
        return code == SUCCESS_CODE;
    }

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public T getData() {
        return data;
    }

    public void setData(T data) {
        this.data = data;
    }

    @Override
    public String toString() {
        // The data part uses the payload's own toString, so its output depends on the payload
        // type.
        return "Result{code=" + code + ", msg='" + msg + "', data=" + data + '}';
    }
}
