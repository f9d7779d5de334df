/*
 * Holds the current request's UserContext per thread. The holder has static access only and cannot
 * be instantiated.
 */
package com.weldanex.common.context;

/**
 * 基于 ThreadLocal 的用户上下文持有者，由 {@link UserContextFilter} 在每个请求开始时设置、结束时清除。
 */
public final class UserContextHolder {

    /**
     * A plain ThreadLocal is not inherited by child threads, so work handed to other threads sees
     * null unless the context is set there.
     */
    private static final ThreadLocal<UserContext> CONTEXT = new ThreadLocal<>();

    private UserContextHolder() {
    }

    /** 当前用户上下文，未登录时为 null */
    public static UserContext getContext() {
        return CONTEXT.get();
    }

    /** 当前用户 ID，未登录时为 null */
    public static String getUserId() {
        UserContext context = CONTEXT.get();
        return context != null ? context.getUserId() : null;
    }

    public static void setContext(UserContext context) {
        CONTEXT.set(context);
    }

    public static void clear() {
        // remove() drops this thread's entry rather than leaving a null value in it.
        CONTEXT.remove();
    }
}
