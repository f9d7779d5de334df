/*
 * Stores each object as a file under one base directory and encrypts it with a fresh random SM4
 * key on upload. The key is handed back to the caller in the upload result and is not kept here.
 * Every key-based operation first maps the store key through resolve, which keeps paths inside the
 * base directory. Upload returns the key, its hex SM4 key and the SM3 digest of the plaintext, and
 * download decrypts only when that hex key is passed back. The three counters are the only mutable
 * state, and each counts only operations that succeeded.
 */
package com.weldanex.storage.local;

import cn.hutool.core.util.HexUtil;
import cn.hutool.crypto.SmUtil;
import cn.hutool.crypto.symmetric.SM4;

import com.weldanex.storage.core.StorageService;
import com.weldanex.storage.dto.StorageUploadResult;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.util.concurrent.atomic.AtomicLong;

import lombok.extern.slf4j.Slf4j;

/**
 * 本地磁盘存储实现: 对象存放在 {@code <basePath>/<storeKey>}, 内容为SM4密文(下载时不带密钥则原样返回)。
 * <p>记录为 MINIO 类型的 key 也由本实现提供, 存储类型仅作标签。</p>
 */
@Slf4j
public class LocalStorageService implements StorageService {

    /** 存储类型 */
    public static final String STORAGE_TYPE = "LOCAL";

    /**
     * 16 bytes is a 128-bit SM4 key, which generateSm4Key turns into a 32-character hex string.
     */
    private static final int SM4_KEY_SIZE = 16;
    private static final SecureRandom RANDOM = new SecureRandom();

    private final Path basePath;

    private final AtomicLong uploadCount = new AtomicLong();
    private final AtomicLong downloadCount = new AtomicLong();
    private final AtomicLong deleteCount = new AtomicLong();

    public LocalStorageService(String basePath) {
        // The base path is made absolute and normalized so resolve's startsWith check compares
        // like with like. A relative argument is taken against the process working directory.
        this.basePath = Path.of(basePath).toAbsolutePath().normalize();
        try {
            Files.createDirectories(this.basePath);
        } catch (IOException e) {
            throw new UncheckedIOException("创建本地存储目录失败: " + this.basePath, e);
        }
        log.info("本地存储目录: {}", this.basePath);
    }

    @Override
    public StorageUploadResult upload(String storeKey, InputStream in) {
        Path target = resolve(storeKey);
        try {
            // The whole stream is buffered in memory. The stream is not closed here, so the caller
            // still owns in.
            byte[] plain = in.readAllBytes();
            String keyHex = generateSm4Key();
            byte[] cipher = new SM4(HexUtil.decodeHex(keyHex)).encrypt(plain);
            // The parent is never null, because resolve only yields paths strictly below basePath.
            // Files.write with no options creates or truncates the file, so a second upload to the
            // same key replaces the object and the earlier key no longer decrypts it.
            Files.createDirectories(target.getParent());
            Files.write(target, cipher);
            uploadCount.incrementAndGet();
            log.info("文件上传完成: storeKey={}, size={}", storeKey, plain.length);
            // The SM3 digest is taken over the plaintext, not over the ciphertext on disk.
            return StorageUploadResult.builder()
                    .storagePath(storeKey)
                    .storageType(STORAGE_TYPE)
                    .sm4KeyHex(keyHex)
                    .sm3Hash(SmUtil.sm3().digestHex(plain))
                    .build();
        } catch (IOException e) {
            throw new UncheckedIOException("文件上传失败: storeKey=" + storeKey, e);
        }
    }

    @Override
    public InputStream download(String storeKey, String sm4KeyHex) {
        Path target = resolve(storeKey);
        if (!Files.isRegularFile(target)) {
            throw new IllegalStateException("存储对象不存在: storeKey=" + storeKey);
        }
        byte[] data;
        try {
            data = Files.readAllBytes(target);
        } catch (IOException e) {
            throw new UncheckedIOException("文件读取失败: storeKey=" + storeKey, e);
        }
        // With a null key the stored ciphertext is returned unchanged. A malformed hex key or a
        // key that does not match ends up as IllegalStateException.
        if (sm4KeyHex != null) {
            try {
                data = new SM4(HexUtil.decodeHex(sm4KeyHex)).decrypt(data);
            } catch (RuntimeException e) {
                throw new IllegalStateException("文件解密失败: storeKey=" + storeKey, e);
            }
        }
        // The counter is bumped only after the read and any decryption have both succeeded.
        downloadCount.incrementAndGet();
        return new ByteArrayInputStream(data);
    }

    @Override
    public boolean delete(String storeKey) {
        try {
            // A missing file gives false and leaves the counter alone. A blank or escaping key
            // throws IllegalArgumentException from resolve, since only IOException is caught here.
            boolean deleted = Files.deleteIfExists(resolve(storeKey));
            if (deleted) {
                deleteCount.incrementAndGet();
            }
            return deleted;
        } catch (IOException e) {
            throw new UncheckedIOException("文件删除失败: storeKey=" + storeKey, e);
        }
    }

    @Override
    public boolean exists(String storeKey) {
        // This is also true for a directory, such as an intermediate folder of a nested key.
        return Files.exists(resolve(storeKey));
    }

    @Override
    public boolean checkIsFileKey(String key) {
        // Only the key's shape is checked, not whether an object exists. "a/b" is accepted with no
        // file behind it, while "../x" and "." are rejected.
        if (key == null || key.isBlank()) {
            return false;
        }
        try {
            resolve(key);
            return true;
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    public Path getBasePath() {
        return basePath;
    }

    public long getUploadCount() {
        return uploadCount.get();
    }

    public long getDownloadCount() {
        return downloadCount.get();
    }

    public long getDeleteCount() {
        return deleteCount.get();
    }

    /** storeKey → 基础目录下的路径, 拒绝逃出基础目录的 key */
    private Path resolve(String storeKey) {
        if (storeKey == null || storeKey.isBlank()) {
            throw new IllegalArgumentException("storeKey不能为空");
        }
        // Take basePath /data. "x/../y" becomes /data/y and passes. "../etc/p" becomes /etc/p and
        // fails. "." or "x/.." becomes /data itself and fails. Path.startsWith compares whole name
        // elements, so /data2 is not counted as under /data.
        Path target = basePath.resolve(storeKey).normalize();
        if (!target.startsWith(basePath) || target.equals(basePath)) {
            throw new IllegalArgumentException("非法storeKey(超出存储目录): " + storeKey);
        }
        return target;
    }

    private static String generateSm4Key() {
        byte[] key = new byte[SM4_KEY_SIZE];
        RANDOM.nextBytes(key);
        return HexUtil.encodeHexStr(key);
    }
}
