/*
 * Checks OpenAPIEncryptUtil packets with keys generated for each run. A packet built with the
 * private key opens with the matching public key. One signed by another key, one stamped 301 s
 * early or one missing its signature is refused with its own message, and for these validateData
 * returns false instead of throwing. sm3Hash is compared with BouncyCastle's SM3 of a fixed prefix
 * followed by the text.
 */
package com.uc.sso.utils;

import org.bouncycastle.crypto.digests.SM3Digest;
import org.bouncycastle.util.encoders.Hex;
import org.junit.jupiter.api.Test;

import java.nio.charset.StandardCharsets;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class OpenAPIEncryptUtilTest {
    private static final String TEXT = "{\"userCode\":\"U001\"}";
    private static final String SM4_KEY = OpenAPIEncryptUtil.generateSM4Key();
    private static final Map<String, String> SM2 = OpenAPIEncryptUtil.generateSM2KeyPair();

    @Test
    void packetIsOpenedOnlyWhenWholeSignedAndFresh() {
        Map<String, String> packet = OpenAPIEncryptUtil.buildEncryptedData(TEXT, SM4_KEY, SM2.get("privateKey"), 0);
        assertEquals(TEXT, OpenAPIEncryptUtil.checkAndGetBusinessData(packet, SM4_KEY, SM2.get("publicKey"), 0));
        assertTrue(OpenAPIEncryptUtil.validateData(packet, SM4_KEY, SM2.get("publicKey"), 0));

        String otherKey = OpenAPIEncryptUtil.generateSM2KeyPair().get("privateKey");
        Map<String, String> forged = OpenAPIEncryptUtil.buildEncryptedData(TEXT, SM4_KEY, otherKey, 0);
        assertRefused("签名校验失败", forged);
        assertFalse(OpenAPIEncryptUtil.validateData(forged, SM4_KEY, SM2.get("publicKey"), 0));

        // The last argument shifts the stamped time in milliseconds, so -301 000 dates the packet
        // just over five minutes back.
        Map<String, String> stale = OpenAPIEncryptUtil.buildEncryptedData(TEXT, SM4_KEY, SM2.get("privateKey"), -301_000);
        assertRefused("时间戳校验失败", stale);
        assertFalse(OpenAPIEncryptUtil.validateData(stale, SM4_KEY, SM2.get("publicKey"), 0));

        // Dropping the signature field gives the format error, not a signature failure.
        packet.remove("signature");
        assertRefused("加密数据格式错误", packet);
    }

    @Test
    void sm3HashIsSm3OfSaltThenText() {
        byte[] input = ("SM3_SALT_PLACEHOLDER" + TEXT).getBytes(StandardCharsets.UTF_8);
        SM3Digest sm3 = new SM3Digest();
        sm3.update(input, 0, input.length);
        byte[] digest = new byte[sm3.getDigestSize()];
        sm3.doFinal(digest, 0);
        // Hex.toHexString gives lowercase hex, so sm3Hash must return lowercase too.
        assertEquals(Hex.toHexString(digest), OpenAPIEncryptUtil.sm3Hash(TEXT));
    }

    private static void assertRefused(String message, Map<String, String> packet) {
        IllegalArgumentException refused = assertThrows(IllegalArgumentException.class,
                () -> OpenAPIEncryptUtil.checkAndGetBusinessData(packet, SM4_KEY, SM2.get("publicKey"), 0));
        assertEquals(message, refused.getMessage());
    }
}
