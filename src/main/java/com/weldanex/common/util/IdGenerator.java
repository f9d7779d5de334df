/*
 * Produces random identifiers: a type-4 UUID with its four hyphens stripped, leaving 32 hex
 * characters.
 */
package com.weldanex.common.util;

import java.util.UUID;

/**
 * ID 生成工具。
 */
public final class IdGenerator {

    private IdGenerator() {
    }

    /** 32 位无横线 UUID */
    public static String uuid() {
        return UUID.randomUUID().toString().replace("-", "");
    }
}
