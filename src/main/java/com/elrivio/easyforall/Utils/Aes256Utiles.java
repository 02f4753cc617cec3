package com.elrivio.easyforall.Utils;

import android.content.Context;
import android.provider.Settings;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES-256 (ECB, so the same text always gives the same cipher text) with a key that is the
 * SHA-256 of the key text; the plain text is padded with zero bytes to whole blocks and the
 * cipher text is Base64. decrypt(key, text, true) strips that padding, decrypt(key, text) leaves
 * it after the plain text.
 */
public class Aes256Utiles {

    public static String getUniqueId(Context context) {
        String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        return id != null ? id : context.getPackageName();
    }

    public static String encrypt(String key, String text) throws Exception {
        if (text == null) {
            return null;
        }
        byte[] plain = text.getBytes(StandardCharsets.UTF_8);
        byte[] result = cipher(Cipher.ENCRYPT_MODE, key)
                .doFinal(Arrays.copyOf(plain, (plain.length + 15) / 16 * 16));
        return Base64.encodeToString(result, Base64.NO_WRAP);
    }

    public static String decrypt(String key, String text) throws Exception {
        return decrypt(key, text, false);
    }

    public static String decrypt(String key, String text, boolean stripPadding) throws Exception {
        if (text == null) {
            return null;
        }
        String result = new String(cipher(Cipher.DECRYPT_MODE, key)
                .doFinal(Base64.decode(text, Base64.NO_WRAP)), StandardCharsets.UTF_8);
        return stripPadding ? result.replaceAll("\\u0000+$", "") : result;
    }

    private static Cipher cipher(int mode, String key) throws Exception {
        byte[] keyBytes = MessageDigest.getInstance("SHA-256").digest(key.getBytes(StandardCharsets.UTF_8));
        Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
        cipher.init(mode, new SecretKeySpec(keyBytes, "AES"));
        return cipher;
    }
}
