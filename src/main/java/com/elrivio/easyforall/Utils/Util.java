/*
 * Converts screen units and computes a hex HMAC-SHA256 for the app.
 */
package com.elrivio.easyforall.Utils;

import android.content.Context;

import java.nio.charset.StandardCharsets;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class Util {

    public static int dp2px(Context context, int dp) {
        // Adding 0.5 before the cast rounds to the nearest pixel: 10 dp at density 2.625 is 26.25
        // + 0.5 = 26.75, which gives 26.
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    /** HMAC-SHA256 of message under secret, as lower-case hex. */
    public static String sha256HMAC(String message, String secret) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(secret.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            StringBuilder hex = new StringBuilder();
            for (byte b : mac.doFinal(message.getBytes(StandardCharsets.UTF_8))) {
                // Masking with 0xFF makes the byte unsigned, so each byte gives exactly two
                // digits; -1 becomes ff, not ffffffff.
                hex.append(String.format("%02x", b & 0xFF));
            }
            return hex.toString();
        } catch (Exception e) {
            e.printStackTrace();
            // Any failure, such as a missing algorithm, is printed and yields an empty string
            // instead of an exception.
            return "";
        }
    }
}
