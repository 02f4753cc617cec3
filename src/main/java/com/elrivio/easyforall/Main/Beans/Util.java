/*
 * Gathers static helpers for AES-128 in ECB mode, deriving a 16-byte key from an address and a key
 * table, formatting time zone labels and big-endian bytes, and keeping a persistent 6-byte app id.
 * setAppUID reads or creates that id in the "settings" preferences, and the getByteArray helpers
 * copy it into outgoing buffers or lists.
 */
package com.elrivio.easyforall.Main.Beans;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.BidiFormatter;
import android.text.TextDirectionHeuristics;
import android.text.TextUtils;
import android.view.View;

import com.elrivio.easyforall.Utils.Aes256Utiles;
import com.elrivio.easyforall.Utils.LogUtil;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.Random;
import java.util.TimeZone;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class Util {
    private static final int KEY_SIZE = 16;
    private static final String TAG="Util";


    public static <T> T resolveRevData(byte[] revData, Class<T> clazz){
        Field[] fields = clazz.getFields();

        for (int i = 0 ;i<fields.length;i++){
            LogUtil.d(TAG, "Fields name: "+fields[i].getName());
        }


        try {
            clazz.newInstance();
        } catch (InstantiationException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
        return null;
    }


    /**
     * Unboxes content into a byte array, then encrypts it with PKCS5 padding, so the output rounds
     * up to the next whole 16-byte block: 20 bytes give 32, and 16 bytes also give 32. Returns
     * null when key is null or not exactly 16 bytes. A null element in content throws when
     * unboxed.
     */
    public static byte[] Encrypt(Byte[] content,byte[] key) throws Exception {

        if(key==null){
            return null;
        }

        if(key.length!=16){
            return null;
        }

        byte[] bytes = new byte[content.length];

        for (int i=0;i<content.length;i++){
            bytes[i]=content[i];
        }

        SecretKeySpec skeySpec = new SecretKeySpec(key, "AES");
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        // load the key
        cipher.init(Cipher.ENCRYPT_MODE, skeySpec);
        byte[] original = cipher.doFinal(bytes);

        return original;
    }

    /**
     * Same as the Byte[] overload, but for a primitive array. The cipher works on a copy of
     * content.
     */
    public static byte[] Encrypt(byte[] content,byte[] key) throws Exception {

        if(key==null){
            return null;
        }

        if(key.length!=16){
            return null;
        }

        byte[] bytes = new byte[content.length];

        for (int i=0;i<bytes.length;i++){
            bytes[i]=content[i];
        }

        SecretKeySpec skeySpec = new SecretKeySpec(key, "AES");
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        // load the key
        cipher.init(Cipher.ENCRYPT_MODE, skeySpec);
        byte[] original = cipher.doFinal(bytes);

        return original;
    }

    /**
     * Decrypts only whole blocks, without padding removal: 37 input bytes decrypt the first 32 and
     * drop 5. Output length equals the truncated input, and any padding bytes stay in it. A null
     * key, a wrong key length, null content or a cipher failure all give null, with exceptions
     * logged.
     */
    public static byte[] Decrypt(byte[] content,byte[] key) throws Exception{
        if(key==null){
            return null;
        }

        try{
            if(key.length!=16){
                return null;
            }

            // Only whole 16-byte blocks are decrypted
            int size = content.length/16;
            size = size*16;

            byte[] bytes = new byte[size];

            for (int i=0;i<size;i++){
                bytes[i]=content[i];
            }

            SecretKeySpec skeySpec = new SecretKeySpec(key, "AES");

            Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
        // load the key
            cipher.init(Cipher.DECRYPT_MODE, skeySpec);
            try{
                LogUtil.d(TAG, "length: "+bytes.length);
                return cipher.doFinal(bytes);
            }catch(Exception ex){
                LogUtil.d(TAG, ex.toString());
                return null;
            }

        }catch(Exception ex){
            LogUtil.d(TAG, ex.toString());
            return null;
        }


    }

    /**
     * Each key byte is addkey[i] XOR addr[unsigned addkey[i] mod 6]. For example, 0x0A selects
     * addr[4] and 0xFF selects addr[3]. The & 0xFF keeps the index non-negative, and addkey needs
     * at least 16 bytes and addr at least 6.
     */
    public static byte[] getKey(byte[] addr,byte[] addkey){
        byte[] key = new byte[KEY_SIZE];

        for (int i=0;i<KEY_SIZE;i++){
            key[i]=(byte) (addkey[i] ^ addr[(addkey[i] & 0xFF)%6]);
        }

        return key;
    }

    public static String getTimeZoneText(TimeZone timeZone, boolean includeName) {
        Date now = new Date();

        // Use SimpleDateFormat to format the GMT+00:00 string.
        SimpleDateFormat gmtFormatter = new SimpleDateFormat("'GMT'Z");
        gmtFormatter.setTimeZone(timeZone);
        String gmtString = gmtFormatter.format(now);

        // Ensure that the "GMT+" stays with the "00:00" even if
        // the digits are displayed in a right-to-left locale.
        BidiFormatter bidiFormatter = BidiFormatter.getInstance();
        boolean isRtl = TextUtils.getLayoutDirectionFromLocale(Locale.getDefault()) ==
                View.LAYOUT_DIRECTION_RTL;
        gmtString = bidiFormatter.unicodeWrap(
                gmtString, isRtl ? TextDirectionHeuristics.RTL : TextDirectionHeuristics.LTR);

        if (!includeName) {
            return gmtString;
        }

        // Optionally append the time zone name.
        SimpleDateFormat zoneNameFormatter = new SimpleDateFormat("zzzz");
        zoneNameFormatter.setTimeZone(timeZone);
        String zoneNameString = zoneNameFormatter.format(now);

        return gmtString + " " + zoneNameString;
    }

    /**
     * Copies the 6-byte app id into syncData[2] through syncData[7], so syncData needs at least 8
     * bytes. If the id is null, nothing is copied.
     */
    public static void getByteArray(Context context, byte[] syncData)
    {
        byte[] uid = setAppUID(context);
        for(int i=2;i<8;i++)
        {
            if (uid!=null)
                syncData[i] = uid[i-2];
        }
    }
    /**
     * Same as getByteArray, but writes the id into syncData[0] through syncData[5].
     */
    public static void getByteArrayFrom0(Context context, byte[] syncData)
    {
        byte[] uid = setAppUID(context);
        for(int i=0;i<6;i++)
        {
            if (uid!=null)
                syncData[i] = uid[i];
        }
    }

    /**
     * Returns the app's 6-byte id. It is stored as 12 hex characters under "uid" and passed
     * through Aes256Utiles with the value from getUniqueId. The stored value is rewritten and
     * committed synchronously on every call, including calls that only read it.
     */
    public static byte[] setAppUID(Context context)
    {
        LogUtil.d("Util", "setAppUID");


        SharedPreferences sls = context.getSharedPreferences("settings", 0);

        String uid = sls.getString("uid", null);
        if (uid==null)
        {
            // Derive a new 6-byte id from the current time plus two random digits
            Random ran = new Random();
            // Appends two digits from 0 to 7 to the millisecond time, giving the decimal value
            // time*100 + d1*10 + d2. That value is parsed as a long and converted to hex.
            String accountId = ""+System.currentTimeMillis()+ran.nextInt(8)+ran.nextInt(8);
            String temp = Long.toHexString(Long.parseLong(accountId));
            // Keeps the last 12 hex digits, which are the lowest 48 bits, or six bytes.
            temp = temp.substring(temp.length()-12, temp.length());
            uid = temp;
        }
        else
        {
            try {
                uid = Aes256Utiles.decrypt(Aes256Utiles.getUniqueId(context),uid);
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Not an id (stored under another device id, or unreadable): a new one is made.
            if (!uid.matches("(?s)[0-9a-fA-F]{12}.*"))
            {
                sls.edit().remove("uid").commit();
                // After the removal, the recursive call takes the null branch and creates a new
                // id, so it recurses only one level.
                return setAppUID(context);
            }
        }
        int i=0;
        String[] uidString = new String[6];
        // Splits the id into six 2-character pairs parsed as base 16. For example, "0a" gives 0x0A
        // and "ff" gives -1 after the byte cast.
        for (i=0;i<6;i++)
        {
            uidString[i] = uid.substring(i*2, (i+1)*2);
        }
        byte[] values = new byte[6];
        for (i=0;i<uidString.length;i++)
        {
            values[i] = (byte)Integer.parseInt(uidString[i],16);
        }


        // Store the id encrypted
        try {
            uid = Aes256Utiles.encrypt(Aes256Utiles.getUniqueId(context),uid);
        } catch (Exception e) {
            e.printStackTrace();
        }
        SharedPreferences.Editor edt = sls.edit();
        edt.putString("uid", uid);

        edt.commit();

        return values;
    }

    /**
     * Writes only the low 32 bits, big-endian. For example, 0x0102030405 gives {0x02, 0x03, 0x04,
     * 0x05}, because i=0 shifts right by 24.
     */
    public static byte[] longToByteArray(long value) {
        byte[] bytes = new byte[4];
        byte N = 4;
        for (int i = 0; i < N; i++) {
            bytes[i] = (byte) ((value >>> (N - 1 - i) * 8) & 0xFF);
        }
        return bytes;
    }



    /**
     * Returns the six id bytes from setAppUID as boxed Byte values, which suits the Byte[] Encrypt
     * overload.
     */
    public static ArrayList<Byte> getByteArray(Context context){
        byte[] bytes = Util.setAppUID(context);
        ArrayList<Byte> arrayList = new ArrayList<>();
        for (byte b:bytes){
            arrayList.add(b);
        }
        return arrayList;
    }

}
