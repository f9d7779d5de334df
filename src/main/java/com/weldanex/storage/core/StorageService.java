package com.weldanex.storage.core;

import com.weldanex.storage.dto.StorageUploadResult;

import java.io.InputStream;

/**
 * 文件存储服务: 按 storeKey 存取对象, 上传时SM4加密并计算SM3摘要。
 * <p>所有方法只抛出运行时异常。</p>
 */
public interface StorageService {

    /**
     * 上传: 读取全部字节, 以新生成的SM4密钥加密后写入 storeKey。
     *
     * @return 存储路径、存储类型、SM4密钥(hex)和明文SM3摘要
     */
    StorageUploadResult upload(String storeKey, InputStream in);

    /**
     * 下载: sm4KeyHex 非空时返回解密后的输入流, 为空时返回原始字节。调用方负责关闭。
     */
    InputStream download(String storeKey, String sm4KeyHex);

    /** 删除对象, 返回是否确实删除 */
    boolean delete(String storeKey);

    /** 对象是否存在 */
    boolean exists(String storeKey);

    /** key 是否为存储目录内的文件对象 key(如 personal/upload/...), 是否存在由 exists 判断 */
    boolean checkIsFileKey(String key);
}
