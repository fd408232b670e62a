/*
 * encrypt builds the Base64 text from a fresh IV plus the AES output, and decrypt reverses it by
 * taking the first 16 decoded bytes as the IV. Both use the one static key, so text from encrypt
 * comes back unchanged through decrypt. encrypt wraps its exceptions, while decrypt passes them to
 * the caller.
 */
package lorroro.yemoney.utils;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES (CBC, PKCS5 padding) with the key shared with the app's server. A text is carried as
 * Base64 of a random 16-byte IV followed by the cipher text.
 */
public class Crypter {
    /**
     * The key text's 16 UTF-8 bytes select AES-128.
     */
    private static final SecretKeySpec KEY =
            new SecretKeySpec("lorroro.yemoney!".getBytes(StandardCharsets.UTF_8), "AES");

    public String encrypt(String text) {
        try {
            byte[] iv = new byte[16];
            // A new random IV per call, as CBC needs for repeated texts to differ.
            new SecureRandom().nextBytes(iv);
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, KEY, new IvParameterSpec(iv));
            byte[] body = cipher.doFinal(text.getBytes(StandardCharsets.UTF_8));
            byte[] all = new byte[iv.length + body.length];
            System.arraycopy(iv, 0, all, 0, iv.length);
            System.arraycopy(body, 0, all, iv.length, body.length);
            // NO_WRAP keeps the output on one line, the form decrypt decodes.
            return Base64.encodeToString(all, Base64.NO_WRAP);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public String decrypt(String text) throws Exception {
        byte[] all = Base64.decode(text, Base64.NO_WRAP);
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        // Input under 16 decoded bytes fails here; a wrong key or altered bytes usually fail at
        // doFinal with a padding error.
        cipher.init(Cipher.DECRYPT_MODE, KEY, new IvParameterSpec(all, 0, 16));
        return new String(cipher.doFinal(all, 16, all.length - 16), StandardCharsets.UTF_8);
    }
}
