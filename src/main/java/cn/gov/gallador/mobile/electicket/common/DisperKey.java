/*
 * Derives a lower-level key by encrypting a hex diversification factor under a parent key with
 * 3DES in ECB mode without padding. disperKeyBySoftAlgorithm turns the hex into bytes and passes
 * them to des3_ECB_encryption.
 */
package cn.gov.gallador.mobile.electicket.common;

import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * 密钥分散及3DES加密
 */
public class DisperKey {
    /**
     * 3DES ECB加密（不填充），16字节密钥按K1 K2 K1使用
     *
     * @param key  密钥
     * @param data 数据（长度为8的倍数）
     * @return 密文
     * @throws Exception 例外状态标识
     */
    public static byte[] des3_ECB_encryption(byte[] key, byte[] data) throws Exception {
        // copyOf zero-pads a shorter key to 24 bytes or truncates a longer one. A 16-byte key then
        // gets K1 copied into bytes 16 to 23, giving K1 K2 K1.
        byte[] key24 = Arrays.copyOf(key, 24);
        if (key.length == 16) {
            System.arraycopy(key, 0, key24, 16, 8);
        }
        // NoPadding makes doFinal throw unless the data length is a multiple of 8. A 16-byte
        // factor gives a 16-byte key.
        Cipher cipher = Cipher.getInstance("DESede/ECB/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key24, "DESede"));
        return cipher.doFinal(data);
    }

    /**
     * 以分散因子分散密钥：用上级密钥3DES加密分散因子
     *
     * @param key    上级密钥
     * @param factor 分散因子（十六进制字符串）
     * @return 下级密钥
     * @throws Exception 例外状态标识
     */
    public static byte[] disperKeyBySoftAlgorithm(byte[] key, String factor) throws Exception {
        // Each pair of hex characters becomes one byte. A 32-character factor gives 16 bytes, an
        // odd last character is dropped, and non-hex input throws NumberFormatException.
        byte[] data = new byte[factor.length() / 2];
        for (int i = 0; i < data.length; i++) {
            data[i] = (byte) Integer.parseInt(factor.substring(i * 2, i * 2 + 2), 16);
        }
        return des3_ECB_encryption(key, data);
    }
}
