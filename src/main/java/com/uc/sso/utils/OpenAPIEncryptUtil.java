/*
 * Creates SM2 and SM4 keys, packs business objects into signed and encrypted packets, and checks
 * and unpacks them on the receiving side. The sender calls buildEncryptedData with an SM4 key and
 * its SM2 private key. The receiver passes the map, or its JSON, to checkAndGetBusinessData or
 * validateData with the same SM4 key and the matching public key. The signature covers the SM3 hex
 * digest of the JSON text followed by the decimal timestamp.
 */
package com.uc.sso.utils;

import cn.hutool.core.codec.Base64;
import cn.hutool.core.lang.Assert;
import cn.hutool.crypto.SecureUtil;
import cn.hutool.crypto.SmUtil;
import cn.hutool.crypto.asymmetric.SM2;
import cn.hutool.crypto.symmetric.SymmetricCrypto;
import cn.hutool.json.JSONObject;
import cn.hutool.json.JSONUtil;

import java.security.KeyPair;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * OpenAPI加密工具类（SM2/SM3/SM4结合）
 * 依赖Hutool工具库（需引入hutool-all或hutool-crypto模块）
 */
public class OpenAPIEncryptUtil {
    // 生成SM2密钥对
    public static Map<String, String> generateSM2KeyPair() {
        // Both keys are stored as Base64 text of their standard encoded forms, which is what the
        // SM2 constructors below decode.
        KeyPair pair = SecureUtil.generateKeyPair("SM2");
        return new HashMap<String, String>() {{
            put("publicKey", Base64.encode(pair.getPublic().getEncoded()));
            put("privateKey", Base64.encode(pair.getPrivate().getEncoded()));
        }};
    }

    // 生成SM4对称密钥
    public static String generateSM4Key() {
        return Base64.encode(SecureUtil.generateKey("SM4").getEncoded());
    }

    /**
     * 生成授权码序列号
     * @return 授权码序列号，格式为：SN+UUID
     */
    public static String generateLicenseSn() {
        // Gives "SN" followed by the 32 hex digits of a random UUID with its hyphens removed, 34
        // characters in all.
        return "SN" + UUID.randomUUID().toString().replaceAll("-", "");
    }

    // 构建加密数据包
    public static Map<String, String> buildEncryptedData(Object businessObj,
                                                         String sm4Key,
                                                         String sm2PrivateKey,
                                                         long serverTimeDiff) {
        // 步骤1：将业务对象转为JSON字符串
        String businessData = JSONUtil.toJsonStr(businessObj);

        // 步骤2：生成时间戳
        long timestamp = System.currentTimeMillis() + serverTimeDiff;

        // 步骤3：生成签名（SM2）
        String plainText = businessData + timestamp;
        // The receiver must append the exact timestamp string it gets to rebuild this input. What
        // gets signed is the bytes of the SM3 hex string, not raw hash bytes.
        String digest = SmUtil.sm3(plainText);
        SM2 sm2 = new SM2(Base64.decode(sm2PrivateKey), null);
        // Plain encoding gives a raw r||s signature rather than DER, so the verifying side must
        // set the same mode.
        sm2.usePlainEncoding();
        byte[] sign = sm2.sign(digest.getBytes(), null);
        String signBase64 = Base64.encode(sign);

        // 步骤4：加密业务数据（SM4）
        SymmetricCrypto sm4 = SmUtil.sm4(Base64.decode(sm4Key));
        // Only the JSON is encrypted; the timestamp and signature travel in clear beside it.
        String dataBase64 = Base64.encode(sm4.encrypt(businessData));

        // 步骤5：构建最终数据结构
        return new HashMap<String, String>() {{
            put("data", dataBase64);
            put("timestamp", String.valueOf(timestamp));
            put("signature", signBase64);
        }};
    }

    // 校验并解密数据包
    public static String checkAndGetBusinessData(Object encryptedData,
                                             String sm4Key,
                                             String sm2PublicKey,
                                             long serverTimeDiff) {
        // 步骤1：解析输入数据
        JSONObject json = JSONUtil.parseObj(encryptedData);
        // parseObj accepts the map built above or its JSON text, so either form works as input.
        String data = json.getStr("data");
        String timestamp = json.getStr("timestamp");
        String sign = json.getStr("signature");
        // Hutool Assert throws IllegalArgumentException with the given message, so every failed
        // check here ends the call with an exception.
        Assert.isTrue(data != null && timestamp != null && sign != null, "加密数据格式错误");

        // 步骤2：时间戳校验（5分钟有效）
        Assert.isTrue(isValidTimestamp(timestamp, serverTimeDiff), "时间戳校验失败");

        // 步骤3：解密业务数据（SM4）
        SymmetricCrypto sm4 = SmUtil.sm4(Base64.decode(sm4Key));
        // Decryption must come first because the signature covers the plaintext. A wrong key or
        // corrupted data fails here with an exception.
        String businessData = sm4.decryptStr(Base64.decode(data));

        // 步骤4：签名校验（SM2）
        String plainText = businessData + timestamp;
        String digest = SmUtil.sm3(plainText);
        SM2 sm2 = new SM2(null, Base64.decode(sm2PublicKey));
        sm2.usePlainEncoding();
        // The timestamp is used as received, so "0123" and "123" give different digests even
        // though they are numerically equal.
        Assert.isTrue(sm2.verify(digest.getBytes(), Base64.decode(sign)), "签名校验失败");

        return businessData;
    }

    /**
     * 校验数据
     */
    public static boolean validateData(Object encryptedData,
                                        String sm4Key,
                                        String sm2PublicKey,
                                        long serverTimeDiff) {
        // 步骤1：解析输入数据
        JSONObject json = JSONUtil.parseObj(encryptedData);
        // No presence check is made here: a null timestamp makes Long.parseLong throw, and bad
        // Base64 or a wrong key throws from decryption.
        String data = json.getStr("data");
        String timestamp = json.getStr("timestamp");
        String sign = json.getStr("signature");


        // 步骤2：时间戳校验（5分钟有效）
        if (!isValidTimestamp(timestamp, serverTimeDiff)) {
            // Only a stale timestamp or a signature mismatch yields false.
            return false;
        }

        // 步骤3：解密业务数据（SM4）
        SymmetricCrypto sm4 = SmUtil.sm4(Base64.decode(sm4Key));
        String businessData = sm4.decryptStr(Base64.decode(data));

        // 步骤4：签名校验（SM2）
        String plainText = businessData + timestamp;
        String digest = SmUtil.sm3(plainText);
        SM2 sm2 = new SM2(null, Base64.decode(sm2PublicKey));
        sm2.usePlainEncoding();
        return sm2.verify(digest.getBytes(), Base64.decode(sign));
    }


    /**
     * sm4加密
     * @param businessData 业务数据
     */
    public static String sm4Encrypt(String sm4Key,String businessData){
        SymmetricCrypto sm4 = SmUtil.sm4(Base64.decode(sm4Key));
        return Base64.encode(sm4.encrypt(businessData));
    }


    /**
     * 签名
     * @param plainText 明文
     */
    public static String sign(String sm2PrivateKey,String plainText){
        // This uses the same digest-then-sign steps as buildEncryptedData, so passing JSON plus
        // timestamp gives a signature that checkAndGetBusinessData accepts.
        String digest = SmUtil.sm3(plainText);
        SM2 sm2 = new SM2(Base64.decode(sm2PrivateKey), null);
        sm2.usePlainEncoding();
        byte[] sign = sm2.sign(digest.getBytes(), null);
        return Base64.encode(sign);
    }

    /**
     * sm4解密
     * @param data 加密数据
     */
    public static String sm4Decrypt(String sm4Key,String data){
        SymmetricCrypto sm4 = SmUtil.sm4(Base64.decode(sm4Key));
        return sm4.decryptStr(Base64.decode(data));
    }


    /**
     * sm3加盐哈希
     */
    public static String sm3Hash(String plainText){
        String salt="SM3_SALT_PLACEHOLDER";
        // The salt is fixed, so equal input always gives an equal hex string that can be compared
        // directly.
        return SmUtil.sm3WithSalt(salt.getBytes()).digestHex(plainText);
    }


    /**
     * 验签
     * @param plainText 明文
     */
    public static void  verifySign(String sm2PublicKey,String plainText,String sign){
        String digest = SmUtil.sm3(plainText);
        SM2 sm2 = new SM2(null, Base64.decode(sm2PublicKey));
        sm2.usePlainEncoding();
        // The method returns normally on success and throws on a mismatch, so callers treat
        // completion as success.
        Assert.isTrue(sm2.verify(digest.getBytes(), Base64.decode(sign)), "签名校验失败");
    }


    // 时间戳校验方法
    private static boolean isValidTimestamp(String timestamp, long serverTimeDiff) {
        long currentServerTime = System.currentTimeMillis() + serverTimeDiff;
        // Skew is allowed either way. If the adjusted now is 1,000,000 ms, timestamps from 700,000
        // to 1,300,000 pass and 699,999 fails.
        return Math.abs(currentServerTime - Long.parseLong(timestamp)) <= 300000;
    }


    public static void main(String[] args) {
        System.out.println(sm3Hash("SMF-58E1E805E052ED3AC70E558DB84F248E"));
    }
}
