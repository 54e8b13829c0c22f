/*
 * Encrypts a UTF-8 string with an RSA public key given as Base64 text and returns the ciphertext
 * as Base64 on a single line, or "" on any failure.
 */
package cn.com.quavilia.rsmultipleserverupload.utils;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;

public class RsaUtil {
    /**
     * 获取rsa加密后的字符串
     *
     * @param publicKey 公钥
     * @param data      待加密数据
     */
    public static String getRsaEncodeString(String publicKey, String data) {
        String outStr = "";
        try {
            // publicKey must be Base64 of an X.509 SubjectPublicKeyInfo DER encoding.
            byte[] decoded = Base64.decode(publicKey, Base64.DEFAULT);
            RSAPublicKey pubKey = (RSAPublicKey) KeyFactory.getInstance("RSA")
                    .generatePublic(new X509EncodedKeySpec(decoded));
            // PKCS#1 v1.5 padding is randomized, so output differs on each call, and it limits
            // input to the key size in bytes minus 11, which is 245 bytes for a 2048-bit key.
            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            cipher.init(Cipher.ENCRYPT_MODE, pubKey);
            byte[] encode = cipher.doFinal(data.getBytes(StandardCharsets.UTF_8));
            outStr = Base64.encodeToString(encode, Base64.NO_WRAP);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return outStr;
    }
}
