/*
 * Turns the identity headers set upstream into a UserContext for the duration of one request. It
 * stores the context in UserContextHolder before the rest of the chain runs and removes it when
 * the chain returns or throws. A request without a usable user ID passes through untouched. Only
 * the account and real-name headers are URL-decoded, and a malformed encoding keeps the raw value
 * instead of failing the request.
 */
package com.weldanex.common.context;

import jakarta.servlet.FilterChain;
import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

import org.springframework.util.StringUtils;
import org.springframework.web.filter.OncePerRequestFilter;

/**
 * 从网关透传的请求头构建 {@link UserContext} 并放入 {@link UserContextHolder}，请求结束后清除。
 * <p>
 * 无 {@code X-User-Id} 请求头时不设置上下文（匿名请求）。
 * {@code X-Real-Name}、{@code X-Account} 为 UTF-8 URL 编码。
 */
public class UserContextFilter extends OncePerRequestFilter {

    /**
     * Public so other code can use the same header names.
     */
    public static final String HEADER_USER_ID = "X-User-Id";
    public static final String HEADER_USER_TYPE = "X-User-Type";
    public static final String HEADER_ORG_ID = "X-Org-Id";
    public static final String HEADER_DEPT_ID = "X-Dept-Id";
    public static final String HEADER_DEPT_CODE = "X-Dept-Code";
    public static final String HEADER_ACCOUNT = "X-Account";
    public static final String HEADER_REAL_NAME = "X-Real-Name";

    @Override
    protected void doFilterInternal(HttpServletRequest request, HttpServletResponse response,
                                    FilterChain filterChain) throws ServletException, IOException {
        String userId = request.getHeader(HEADER_USER_ID);
        // Null, empty or blank IDs skip the setup entirely. No other header is read, and nothing
        // is set or cleared on this path.
        if (!StringUtils.hasText(userId)) {
            filterChain.doFilter(request, response);
            return;
        }
        try {
            // Only userId is trimmed, and the other ID headers are taken raw. Decoding turns
            // "a%20b" and "a+b" into "a b".
            UserContextHolder.setContext(new UserContext(
                    userId.trim(),
                    request.getHeader(HEADER_USER_TYPE),
                    request.getHeader(HEADER_ORG_ID),
                    request.getHeader(HEADER_DEPT_ID),
                    request.getHeader(HEADER_DEPT_CODE),
                    decode(request.getHeader(HEADER_ACCOUNT)),
                    decode(request.getHeader(HEADER_REAL_NAME))));
            filterChain.doFilter(request, response);
        } finally {
            // Cleared in finally so that a pooled thread does not carry this user into its next
            // request, even if the chain throws.
            UserContextHolder.clear();
        }
    }

    /**
     * null passes through. A malformed percent escape makes URLDecoder throw
     * IllegalArgumentException, which is caught so the raw header is used.
     */
    private static String decode(String value) {
        if (value == null) {
            return null;
        }
        try {
            return URLDecoder.decode(value, StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            // 非法编码时按原值使用
            return value;
        }
    }
}
