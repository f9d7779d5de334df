/*
 * Turns exceptions from controllers into Result bodies. Business and validation errors are
 * answered with HTTP 200 and a code in the body, while Spring MVC request errors keep their own
 * status and anything else gives 500. Spring chooses the most specific matching handler, so
 * BizException and the two validation types never reach the generic Exception handler. All
 * expected errors are logged as warnings, and unexpected ones are logged as errors with the stack
 * trace.
 */
package com.weldanex.common.result;

import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.validation.BindException;
import org.springframework.validation.FieldError;
import org.springframework.validation.ObjectError;
import org.springframework.web.ErrorResponse;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.RestControllerAdvice;
import org.springframework.web.method.annotation.HandlerMethodValidationException;

/**
 * 全局异常处理：
 * <ul>
 *   <li>{@link BizException} → HTTP 200，{@code Result.fail(code, msg)}</li>
 *   <li>参数校验失败 → HTTP 200，code 400，msg 为各字段校验信息</li>
 *   <li>Spring MVC 自身的请求异常（如 404/405/缺少参数）→ 对应状态码</li>
 *   <li>其他异常 → HTTP 500，code 500</li>
 * </ul>
 */
@RestControllerAdvice
public class GlobalExceptionHandler {

    private static final Logger log = LoggerFactory.getLogger(GlobalExceptionHandler.class);

    /** 业务异常 */
    @ExceptionHandler(BizException.class)
    public Result<Void> handleBizException(BizException e) {
        log.warn("业务异常: code={}, msg={}", e.getCode(), e.getMessage());
        // The return type is a plain Result, so the HTTP status stays 200 and only the body
        // carries the business code.
        return Result.fail(e.getCode(), e.getMessage());
    }

    /** 请求体 / 表单绑定校验失败（含 MethodArgumentNotValidException） */
    @ExceptionHandler(BindException.class)
    public Result<Void> handleBindException(BindException e) {
        // Joins every error with "; ". Field errors become "field: message", for example "name:
        // must not be blank; age: must be positive".
        String msg = e.getBindingResult().getAllErrors().stream()
                .map(GlobalExceptionHandler::formatError)
                .collect(Collectors.joining("; "));
        log.warn("参数校验失败: {}", msg);
        return Result.fail(HttpStatus.BAD_REQUEST.value(), msg);
    }

    /** 控制器方法参数校验失败（Spring 6.1 内置方法校验） */
    @ExceptionHandler(HandlerMethodValidationException.class)
    public Result<Void> handleHandlerMethodValidation(HandlerMethodValidationException e) {
        // Flattens the errors of each parameter and prefixes them with the parameter name. When
        // the name cannot be resolved, only the message is used.
        String msg = e.getParameterValidationResults().stream()
                .flatMap(r -> r.getResolvableErrors().stream()
                        .map(err -> {
                            String name = r.getMethodParameter().getParameterName();
                            return (name != null ? name + ": " : "") + err.getDefaultMessage();
                        }))
                .collect(Collectors.joining("; "));
        log.warn("参数校验失败: {}", msg);
        return Result.fail(HttpStatus.BAD_REQUEST.value(), msg);
    }

    /** 其他异常 */
    @ExceptionHandler(Exception.class)
    public ResponseEntity<Result<Void>> handleException(Exception e) {
        // Uses the exception's own status both as the HTTP status and as the body code, so an
        // unsupported method gives 405 in both places.
        if (e instanceof ErrorResponse errorResponse) {
            // Spring MVC 自身的请求异常（资源不存在、方法不支持、缺少参数等）保留其状态码
            int status = errorResponse.getStatusCode().value();
            log.warn("请求异常: status={}, {}", status, e.getMessage());
            return ResponseEntity.status(status).body(Result.fail(status, e.getMessage()));
        }
        // Everything else gets HTTP 500 with code 500. The body carries the exception's message,
        // or SYSTEM_ERROR's text when the message is null.
        log.error("系统异常: {}", e.getMessage(), e);
        return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                .body(Result.fail(HttpStatus.INTERNAL_SERVER_ERROR.value(),
                        e.getMessage() != null ? e.getMessage() : ErrorCode.SYSTEM_ERROR.getMsg()));
    }

    private static String formatError(ObjectError error) {
        // Object-level errors have no field, so only their message is used.
        if (error instanceof FieldError fieldError) {
            return fieldError.getField() + ": " + fieldError.getDefaultMessage();
        }
        return error.getDefaultMessage();
    }
}
