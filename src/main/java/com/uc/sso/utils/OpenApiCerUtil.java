/*
 * Opens a Base64 license code holding JSON with data, signature and access_secret. access_secret
 * decrypts data, and the decrypted payload supplies the SM2 public key.
 */
package com.uc.sso.utils;

import cn.hutool.core.codec.Base64;
import cn.hutool.json.JSONObject;
import cn.hutool.json.JSONUtil;

/**
 * OpenAPI解密授权码工具类
 */
public class OpenApiCerUtil {

    /**
     * 解析授权码，通过签名验证，返回json数据结构
     * @param cer 授权码
     */
    public static JSONObject verifyCerAndDecrypt(String cer) {
        JSONObject cerData = JSONUtil.parseObj(new String(Base64.decode(cer)));
        String encryptData = cerData.getStr("data");
        String signature = cerData.getStr("signature");
        String accessSecret = cerData.getStr("access_secret");
        JSONObject decryptData = JSONUtil.parseObj(OpenAPIEncryptUtil.sm4Decrypt(accessSecret, encryptData));

        String sm2PublicKey = decryptData.getStr("sm2_public_key");
        // The signature is checked over the Base64 ciphertext, and a mismatch throws before the
        // payload is returned.
        OpenAPIEncryptUtil.verifySign(sm2PublicKey, encryptData, signature);
        return decryptData;
    }

}
