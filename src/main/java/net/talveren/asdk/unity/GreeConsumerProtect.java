/*
 * One stateless static decryption step.
 */
package net.talveren.asdk.unity;

import android.util.Base64;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Decrypts the consumer key and secret that Unity hands in: Base64 of AES-128/ECB/PKCS5Padding,
 * keyed by the first 16 bytes of the SHA-256 of the key text.
 */
public class GreeConsumerProtect {
    public static String decrypt(String encrypted, String key) throws GeneralSecurityException, IOException {
        // The key text is UTF-8 encoded and hashed; keeping 16 of SHA-256's 32 bytes gives an
        // AES-128 key.
        byte[] secret = Arrays.copyOf(MessageDigest.getInstance("SHA-256").digest(key.getBytes("UTF-8")), 16);
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(secret, "AES"));
        // A wrong key usually fails the padding check and throws BadPaddingException, a
        // GeneralSecurityException; malformed Base64 throws IllegalArgumentException from
        // Android's decoder.
        return new String(cipher.doFinal(Base64.decode(encrypted, Base64.DEFAULT)), "UTF-8");
    }
}
