/*
 * Four storage back ends (local disk, MinIO, Aliyun OSS and NAS), each with a code equal to its
 * constant name and a Chinese label; no code lookup is defined.
 */
package com.weldanex.index.enums;

/**
 * 文档存储类型枚举。
 */
public enum StoreType {

    /** 本地文件存储 */
    LOCAL("LOCAL", "本地存储"),

    /** MinIO 对象存储 */
    MINIO("MINIO", "MinIO对象存储"),

    /** 阿里云 OSS 对象存储 */
    OSS("OSS", "阿里云OSS"),

    /** 网络附加存储（NAS） */
    NAS("NAS", "网络附加存储");

    private final String code;
    private final String label;

    StoreType(String code, String label) {
        this.code = code;
        this.label = label;
    }

    public String getCode() {
        return code;
    }

    public String getLabel() {
        return label;
    }
}
