/*
 * Wraps each method marked with OperLog, times it and always builds one OperationLogRecord from
 * the annotation, signature, arguments, current user and current HTTP request, then passes the
 * record to the sink. The user comes from UserContextHolder, which UserContextFilter fills per
 * request, and the request comes from Spring's RequestContextHolder. Both may be absent, and the
 * matching fields are then left null. Recording happens in a finally block and catches its own
 * errors, so the wrapped method's outcome is always what the caller sees.
 */
package com.weldanex.common.audit;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.weldanex.common.context.UserContext;
import com.weldanex.common.context.UserContextHolder;

import jakarta.servlet.ServletRequest;
import jakarta.servlet.ServletResponse;
import jakarta.servlet.http.HttpServletRequest;

import java.io.InputStream;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;

import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.StringUtils;
import org.springframework.web.context.request.RequestAttributes;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;
import org.springframework.web.multipart.MultipartFile;

/**
 * 操作日志切面：环绕 {@link OperLog} 标注的方法，采集操作日志并交给 {@link OperationLogSink}。
 * <p>
 * 日志采集或落地失败只记录告警，不影响被审计方法的返回值与异常。
 */
@Aspect
public class OperLogAspect {

    private static final Logger log = LoggerFactory.getLogger(OperLogAspect.class);

    /** 请求参数最大长度 */
    private static final int MAX_PARAM_LENGTH = 2000;

    /** 错误信息最大长度 */
    private static final int MAX_ERROR_LENGTH = 2000;

    /**
     * Values written to the record's status field for a normal return and a thrown exception.
     */
    private static final int STATUS_SUCCESS = 0;
    private static final int STATUS_FAIL = 1;

    private final OperationLogSink operationLogSink;
    private final ObjectMapper objectMapper;

    /**
     * Both collaborators come from whoever declares this aspect as a bean; CommonAutoConfiguration
     * does not register it.
     */
    public OperLogAspect(OperationLogSink operationLogSink, ObjectMapper objectMapper) {
        this.operationLogSink = operationLogSink;
        this.objectMapper = objectMapper;
    }

    /**
     * The pointcut binds the annotation instance to the operLog parameter, so title and
     * businessType are read from the method being called.
     */
    @Around(value = "@annotation(operLog)", argNames = "joinPoint,operLog")
    public Object around(ProceedingJoinPoint joinPoint, OperLog operLog) throws Throwable {
        // operTime is the wall-clock time at entry, so the log shows when the call started, and
        // start is used only for the elapsed time.
        long start = System.currentTimeMillis();
        LocalDateTime operTime = LocalDateTime.now();
        Throwable error = null;
        try {
            return joinPoint.proceed();
        } catch (Throwable t) {
            error = t;
            throw t;
        } finally {
            // Runs on both the return and the throw path. Cost is in milliseconds: entering at
            // 1000 and leaving at 1250 logs 250.
            record(joinPoint, operLog, operTime, System.currentTimeMillis() - start, error);
        }
    }

    private void record(ProceedingJoinPoint joinPoint, OperLog operLog, LocalDateTime operTime,
                        long costTime, Throwable error) {
        try {
            // method becomes "SimpleClassName.methodName" of the declaring type. The error text is
            // only set on failure and is cut to 2000 characters.
            OperationLogRecord.OperationLogRecordBuilder builder = OperationLogRecord.builder()
                    .title(operLog.title())
                    .businessType(operLog.businessType())
                    .operTime(operTime)
                    .method(joinPoint.getSignature().getDeclaringType().getSimpleName()
                            + "." + joinPoint.getSignature().getName())
                    .operParam(serializeArgs(joinPoint.getArgs()))
                    .status(error == null ? STATUS_SUCCESS : STATUS_FAIL)
                    .errorMsg(error == null ? null : truncate(errorMessage(error), MAX_ERROR_LENGTH))
                    .costTime(costTime);

            // Null for anonymous requests or threads without a context. Then operator fields stay
            // null, and operatorName falls back to the account when realName is null, empty or
            // blank.
            UserContext context = UserContextHolder.getContext();
            if (context != null) {
                builder.operatorId(context.getUserId())
                        .operatorName(StringUtils.hasText(context.getRealName())
                                ? context.getRealName() : context.getAccount());
            }

            // When no servlet request is bound to this thread, IP, HTTP method and URL stay null.
            HttpServletRequest request = currentRequest();
            if (request != null) {
                builder.operIp(clientIp(request))
                        .requestMethod(request.getMethod())
                        .requestUrl(request.getRequestURI());
            }

            // Any exception while building or saving, including one from the sink, lands in the
            // catch below and is logged only by its toString, with no stack trace.
            operationLogSink.save(builder.build());
        } catch (Exception e) {
            log.warn("操作日志记录失败: {}", e.toString());
        }
    }

    /**
     * Returns null when there are no arguments or all are skipped. Servlet request and response,
     * multipart files, streams and byte arrays are dropped so that only plain values are
     * serialized. A null argument passes the instanceof checks as false, is kept, and appears as
     * null in the JSON array.
     */
    private String serializeArgs(Object[] args) {
        if (args == null || args.length == 0) {
            return null;
        }
        List<Object> params = new ArrayList<>(args.length);
        for (Object arg : args) {
            if (arg instanceof ServletRequest || arg instanceof ServletResponse
                    || arg instanceof MultipartFile || arg instanceof MultipartFile[]
                    || arg instanceof InputStream || arg instanceof byte[]) {
                continue;
            }
            params.add(arg);
        }
        if (params.isEmpty()) {
            return null;
        }
        String json;
        try {
            // If Jackson cannot serialize an argument, the list's toString is used instead, so a
            // parameter string is still recorded.
            json = objectMapper.writeValueAsString(params);
        } catch (Exception e) {
            json = String.valueOf(params);
        }
        // Keeps the first 2000 characters. A 2500-character JSON is cut at 2000 and may end
        // mid-value.
        return truncate(json, MAX_PARAM_LENGTH);
    }

    /**
     * Only ServletRequestAttributes yield a request. No attributes, or any other attribute type,
     * gives null.
     */
    private static HttpServletRequest currentRequest() {
        RequestAttributes attributes = RequestContextHolder.getRequestAttributes();
        if (attributes instanceof ServletRequestAttributes servletAttributes) {
            return servletAttributes.getRequest();
        }
        return null;
    }

    /** 客户端 IP：优先取 X-Forwarded-For 的第一个地址，否则取 remoteAddr */
    private static String clientIp(HttpServletRequest request) {
        // A header equal to "unknown" in any case counts as absent. Otherwise the part before the
        // first comma is trimmed, so "A , B" yields "A".
        String forwarded = request.getHeader("X-Forwarded-For");
        if (StringUtils.hasText(forwarded) && !"unknown".equalsIgnoreCase(forwarded.trim())) {
            int comma = forwarded.indexOf(',');
            return (comma >= 0 ? forwarded.substring(0, comma) : forwarded).trim();
        }
        return request.getRemoteAddr();
    }

    /**
     * Falls back to the class name when the message is null, so a failed call always gets a
     * non-null errorMsg.
     */
    private static String errorMessage(Throwable error) {
        return error.getMessage() != null ? error.getMessage() : error.getClass().getName();
    }

    /**
     * null passes through, and a string at or under maxLength is returned unchanged.
     */
    private static String truncate(String value, int maxLength) {
        if (value == null || value.length() <= maxLength) {
            return value;
        }
        return value.substring(0, maxLength);
    }
}
