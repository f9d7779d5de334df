/*
 * Provides static helpers for SM4 symmetric encryption and SM3 hashing, exchanging keys,
 * ciphertext and digests as hex strings. A key from generateSm4Key is passed back as keyHex to
 * sm4Encrypt and sm4Decrypt. Text is turned into UTF-8 bytes before encryption and read back as
 * UTF-8 after decryption. The one shared SecureRandom serves only key generation.
 */
package com.weldanex.index.util;

import cn.hutool.core.util.HexUtil;
import cn.hutool.core.util.StrUtil;
import cn.hutool.crypto.symmetric.SM4;

import com.weldanex.common.result.BizException;
import com.weldanex.common.result.ErrorCode;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;

import org.bouncycastle.crypto.digests.SM3Digest;

/**
 * 国密算法工具类: SM4对称加密 + SM3哈希。
 * <p>SM4密钥为16字节, 以hex编码表示。</p>
 */
public final class CryptoUtil {

    /**
     * SM4 keys are 16 bytes, so a generated key is a 32-character hex string.
     */
    private static final int KEY_SIZE = 16;
    private static final SecureRandom RANDOM = new SecureRandom();

    private CryptoUtil() {}

    /** 生成SM4密钥(16字节hex) */
    public static String generateSm4Key() {
        byte[] key = new byte[KEY_SIZE];
        RANDOM.nextBytes(key);
        return HexUtil.encodeHexStr(key);
    }

    /** SM4加密 */
    public static String sm4Encrypt(String plainText, String keyHex) {
        // Blank input, null included, comes back unchanged rather than encrypted.
        if (StrUtil.isBlank(plainText)) {
            return plainText;
        }
        // Any failure, such as malformed hex, is rethrown as a BizException carrying the SM4 error
        // code.
        try {
            byte[] keyBytes = HexUtil.decodeHex(keyHex);
            SM4 sm4 = new SM4(keyBytes);
            byte[] encrypted = sm4.encrypt(plainText.getBytes(StandardCharsets.UTF_8));
            return HexUtil.encodeHexStr(encrypted);
        } catch (Exception e) {
            throw new BizException(ErrorCode.CRYPTO_SM4_ERROR, "SM4鍔犲瘑澶辫触", e);
        }
    }

    /** SM4解密 */
    public static String sm4Decrypt(String cipherText, String keyHex) {
        if (StrUtil.isBlank(cipherText)) {
            return cipherText;
        }
        try {
            byte[] keyBytes = HexUtil.decodeHex(keyHex);
            SM4 sm4 = new SM4(keyBytes);
            // The ciphertext must be hex output of sm4Encrypt under the same key.
            byte[] decrypted = sm4.decrypt(HexUtil.decodeHex(cipherText));
            return new String(decrypted, StandardCharsets.UTF_8);
        } catch (Exception e) {
            throw new BizException(ErrorCode.CRYPTO_SM4_ERROR, "SM4瑙ｅ瘑澶辫触", e);
        }
    }

    /** SM3哈希 */
    public static String sm3Hash(String text) {
        // Blank text yields an empty string, not the digest of empty input.
        if (StrUtil.isBlank(text)) {
            return "";
        }
        byte[] data = text.getBytes(StandardCharsets.UTF_8);
        SM3Digest digest = new SM3Digest();
        digest.update(data, 0, data.length);
        // SM3 digests are 32 bytes, giving 64 hex characters.
        byte[] hash = new byte[digest.getDigestSize()];
        digest.doFinal(hash, 0);
        return HexUtil.encodeHexStr(hash);
    }

    /** SM3哈希 (二进制内容) */
    public static String sm3Hash(byte[] data) {
        SM3Digest digest = new SM3Digest();
        digest.update(data, 0, data.length);
        byte[] hash = new byte[digest.getDigestSize()];
        digest.doFinal(hash, 0);
        return HexUtil.encodeHexStr(hash);
    }
}
