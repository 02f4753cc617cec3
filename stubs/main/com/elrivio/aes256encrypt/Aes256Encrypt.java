// Stand-in for the maker's aes256encrypt library (not served by any registry): the same AES-256
// cipher as the app's Aes256Utiles, which does the work.
package com.elrivio.aes256encrypt;

import com.elrivio.easyforall.Utils.Aes256Utiles;

public class Aes256Encrypt {
    public static String aes256Descrypt(String key, String cipher) {
        try {
            return Aes256Utiles.decrypt(key, cipher);
        } catch (Exception e) {
            return "";
        }
    }
}
