/*
 * Builds and parses the byte frames exchanged with a Bluetooth lock; all methods are static and
 * share no state. An open-door payload holds a mode byte, a whole-hour timezone offset and the
 * current time in seconds, and composeOpenData wraps it in a header, length and additive checksum
 * frame. composeEncryptData splits already encrypted bytes into 18-byte packets, each marked as
 * continuing or final. Replies are decoded by the resolve and battery methods. resolveKeyData runs
 * isFrameValid first, so it only copies key bytes out of a frame whose checksum matches.
 */
package com.elrivio.easyforall.Main.Comand;

import android.content.Context;

import com.elrivio.easyforall.Main.Beans.Util;
import com.elrivio.easyforall.Utils.LogUtil;

import java.util.ArrayList;
import java.util.TimeZone;

public class CommandUtils
{
    private static final String TAG = "CommandUtils";

    public static final int ADMIN_MODE = 4;
    /**
     * Packet size used by composeEncryptData: one marker byte, one format byte and 16 data bytes.
     */
    public static final int DATA_MAX_LEN = 18;
    public static final int FRAME_MAX_DATA_LENGTH = 14;
    public static final int FRAME_LENGTH = 16;
    public static final int SLAVE_ADDRESS=0;
    public static final int COMMAND_BLE_VERSION = 5;
    public static final int COMMAND_GROUP = 6;
    public static final int COMMAND_OPEN = 32;
    public static final int COMMAND_OPEN_RETURN = 33;
    public static final int COMMAND_RECORD = 34;
    public static final int COMMAND_RECORD_RETURN_START = 35;
    public static final int COMMAND_RECORD_RETURN_END = 36;
    public static final int COMMAND_REQUEST_ADD_CARD = 79;
    public static final int COMMAND_VALID_PASSWORD = 49;
    public static final int VALID_PASSWORD_RETURN = 128;
    /**
     * Written as the mode byte of the open payload; composeOpenData also puts this value plus one
     * (6) in frame byte 2, the value isFrameValid requires there.
     */
    public static final int OPEN_DOOR_PERIOD = 5;
    public static final int OPEN_DOOR_OLD = 17;

    public static final int RETURN_0x80_SUCCESS = 1;
    public static final int RETURN_0x80_FAIL = 0;

    public static final int RETURN_QUIT_MANAGER = 76;
    public static final int COMMAND_REQUEST_USER_INFO = 52;
    public static final int COMMAND_MODIFY_USER_INFO = 55;
    public static final int COMMAND_DELETE_USER_INFO = 56;
    public static final int COMMAND_QUIT_MANAGER = 76;
    public static final int COMMAND_VALID = 0x4D;
    public static final int COMMAND_USER_INFO_RETURN_END = 54;
    public static final int COMMAND_REQUEST_ABILITY_RETURN = 75;
    public static final int COMMAND_REQUEST_ABILITY = 74;
    public static final int COMMAND_REQUEST_ADD_FINGER = 81;
    public static final int COMMAND_REQUEST_ADD_PASSWORD = 83;
    public static final int COMMAND_UNBIND_LOCK=0x02; //解绑
    public static final int COMMAND_ADD_USER_INFO = 0X33;
    public static final int COMMAND_USER_INFO_RETURN_START = 53;
    public static final byte[] DECRYPT_KEY = {0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
            0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00};
    public static final int FRAMW_MAX_LEN = 20;
    public static final int SECRET_KEY_LENGTH = 16;
    public static final int KEY_RETURN_ERROR = 37;
    public static final int TRANSLATE_END = 0x80;



    /**
     * MAX_BATTERY and MAX_BATTERY_V scale the raw battery reading to volts in
     * computeBatteryPercent.
     */
    private static final int MAX_BATTERY = 4096;
    private static final double MAX_BATTERY_V = 6.5;

    public static final int PLAIN_TEXT = 13;
    public static final int CIPHER_TEXT = 14;
    //	control bits
    public static final int FRAME_HEADER = 0XA6;
    public static final int GUARD_FRAME_HEADER = 0X5A;

    /**
     * Marker byte for every packet except the last in composeEncryptData.
     */
    public static final int TRANSLATE_BYTE = 0X51;

    private static final int TRANSLATED = 0x80;
    private static final int TRANSLATING = 0x40;
    public static final int FORCE_LOCK = 0x04;

    public static byte[] generateOpenCommandData(Context context, boolean isJoin)
    {

        if (isJoin)
        {
            return composeOpenData(context);
        }

        // Unjoined form: Util.getByteArrayFrom0 is given bytes 0 to 5, and this method then writes
        // mode, timezone and time into bytes 6 to 11.
        byte data[] = new byte[12];

        byte[] timeBuf = Util.longToByteArray(System.currentTimeMillis() / 1000L);
        Util.getByteArrayFrom0(context, data);
        // Keeps only characters 3 to 5 of the zone text, so for text shaped like "GMT+08:00" this
        // yields "+08" and tzName 8, and "GMT-05:00" gives -5; minutes are dropped.
        String tzNameS = Util.getTimeZoneText(TimeZone.getDefault(), false).substring(3, 6);
        int tzName = 0;
        if (tzNameS.contains("+"))
        {
            tzName = Integer.valueOf(tzNameS.substring(1));
        } else
        {
            tzName = Integer.valueOf(tzNameS);
        }
        data[6] = OPEN_DOOR_PERIOD;
        data[7] = (byte) tzName;
        // The four time bytes go out in reverse index order of timeBuf.
        data[8] = timeBuf[3];
        data[9] = timeBuf[2];
        data[10] = timeBuf[1];
        data[11] = timeBuf[0];

        return data;
    }
    public static byte[] generateOpenGuardCommandData(Context context,String password)
    {

        // Layout is header, 0x0E, count, 0x00, one byte per hex pair, then checksum. For "1234"
        // that is 7 bytes: 5A 0E 03 00 12 34 B1, where B1 is the low byte of
        // 0x5A+0x0E+0x03+0x12+0x34 = 177. An odd-length password makes charAt(i+1) throw, and
        // non-hex characters make parseInt throw.
        byte data[] = new byte[password.getBytes().length/2+1+4];
        int index=0;
        data[index++]=GUARD_FRAME_HEADER;
        data[index++]=0x0E;
        data[index++]=(byte)(password.getBytes().length/2+1);
        data[index++]=0x00;
        byte[]bytes= password.getBytes();
        String result = "" ;
        // each pair of hex characters becomes one byte
        for(int i=0;i<bytes.length;i+=2){
            result = ""+password.charAt(i)+password.charAt(i+1);
            data[index++]= (byte) Integer.parseInt(result,16);
        }
        data[data.length-1]=0x00;
        // Byte addition wraps, so the last byte ends up holding the sum of all earlier bytes
        // modulo 256.
        for( int i=0;i<data.length-1;i++){
            data[data.length-1]=(byte)(data[i]+data[data.length-1]);
        }
        data[data.length-1] &=0xff;
        return data;
    }
    private static byte[] composeOpenData(Context context)
    {
        ArrayList<Byte> list = new ArrayList<>();
        list.add((byte) FRAME_HEADER);
        list.add((byte) 0);
        // Frame head is A6, 00, 06, 20; nLen records these four so the payload count can be worked
        // out later.
        list.add((byte) (OPEN_DOOR_PERIOD + 1));
        list.add((byte) COMMAND_OPEN);
        int nLen = list.size();
        list.addAll(Util.getByteArray(context));
        list.add((byte) OPEN_DOOR_PERIOD);
        String tzNameS = Util.getTimeZoneText(TimeZone.getDefault(), false).substring(3, 6);
        int tzName = 0;
        if (tzNameS.contains("+"))
        {
            tzName = Integer.valueOf(tzNameS.substring(1));
        } else
        {
            tzName = Integer.valueOf(tzNameS);
        }
        list.add((byte) tzName);
        byte[] timeBuf = Util.longToByteArray(System.currentTimeMillis() / 1000L);
        list.add(timeBuf[3]);
        list.add(timeBuf[2]);
        list.add(timeBuf[1]);
        list.add(timeBuf[0]);
        // length of the payload, inserted after the frame head
        list.add(4, (byte) (list.size() - nLen));
        int sumSave = 0;
        for (int i = 0; i < list.size(); i++)
        {
            // Summing signed byte values and casting to byte gives the same low 8 bits as an
            // unsigned sum modulo 256.
            sumSave += list.get(i);
        }
        list.add((byte) sumSave);
        Byte[] bs = list.toArray(new Byte[list.size()]);
        byte[] buf = new byte[bs.length];
        for (int i = 0; i < bs.length; i++)
        {
            buf[i] = bs[i];
        }
        return buf;
    }

    public static ArrayList<byte[]> composeEncryptData(byte[] data, int bluetoothFormat)
    {
        ArrayList<byte[]> byteNum = new ArrayList<>();
        int num = 0;

        int len = data.length;
        // num is len divided by 16, rounded up; an empty array gives no packets.
        if (len % 16 == 0)
        {
            num = len / 16;
        } else
        {
            num = len / 16 + 1;
        }

        for (int i = 0; i < num; i++)
        {
            int start = i * 16;
            if (i < num - 1)
            {
                byte[] sendData = new byte[DATA_MAX_LEN];
                sendData[0] = (byte) TRANSLATE_BYTE;
                sendData[1] = (byte) bluetoothFormat;
                for (int j = start; j < start + 16; j++)
                {
                    sendData[j - start + 2] = data[j];
                }

                byteNum.add(sendData);
            } else
            {
                byte[] sendData = new byte[DATA_MAX_LEN];
                // Last packet's marker is 0x80 plus the bytes it carries. For 20 bytes, the first
                // packet is 0x51 with bytes 0 to 15, and the second is 0x84 with bytes 16 to 19,
                // zero-padded. A multiple of 16 ends with 0x90.
                sendData[0] = (byte) (0x80 + len - (num - 1) * 16);
                sendData[1] = (byte) bluetoothFormat;
                for (int j = start; j < len; j++)
                {
                    sendData[j - start + 2] = data[j];
                }
                byteNum.add(sendData);
            }
        }


        return byteNum;
    }

    /**
     * Header is 0x80 (split) or 0x40, plus data length plus one; a 6-byte split payload gives
     * 0x87. The byte cast keeps only the low 8 bits.
     */
    public static byte computeBLEHeaderByte(byte[] data, boolean isSplit)
    {
        int header = 0;
        if (isSplit)
        {
            header += 0x80;
            header += data.length;
            header++;
        } else
        {
            header += 0x40;
            header += data.length;
            header++;
        }

        return (byte) header;
    }

    /**
     * 校验 解绑 的回复是否符合要求
     *
     * @param data，解绑收到的回复
     *
     * @return true：解绑成功，false：解绑失败
     */
    public static boolean resolveUnbindData(byte[] data)
    {
        // Only a reply whose byte 1 is the unbind code and whose byte 2 is 0x01 counts as success;
        // every other value returns false. Arrays shorter than 3 bytes throw.
        if (data[1] != COMMAND_UNBIND_LOCK)
        {
            return false;
        }

        if (data[2] == 0x01)
        {
            return true;
        }
        else if (data[2] == 0x00)
        {
        }

        return false;
    }

    /**
     * 获取开门返回数据中的时间
     */
    public static ArrayList<String> resolveOpenDoorData(byte[] data, boolean isGroup)
    {
        ArrayList<String> result = new ArrayList<>();

        ArrayList<byte[]> times = new ArrayList<>();
        // Replies shorter than 22 bytes give null instead of a list.
        if(data.length<22){
            return null;
        }
        // Five 4-byte fields start at index 2, and each is reversed so unsigned4BytesToInt reads
        // it most significant byte first.
        byte[] time0 = new byte[]{data[5], data[4], data[3], data[2]};
        byte[] time1 = new byte[]{data[9], data[8], data[7], data[6]};
        byte[] time2 = new byte[]{data[13], data[12], data[11], data[10]};
        byte[] time3 = new byte[]{data[17], data[16], data[15], data[14]};
        byte[] time4 = new byte[]{data[21], data[20], data[19], data[18]};
        times.add(time0);
        times.add(time1);
        times.add(time2);
        times.add(time3);
        times.add(time4);

        if (isGroup)
        {
            StringBuffer sb = new StringBuffer();
            sb.append(String.format("%02x", (data[22] & 0x000000FF)));
            sb.append(String.format("%02x", (data[23] & 0x000000FF)));

            byte h1 = data[22];
            byte h2 = data[23];

        }

        for (int i = 0; i < times.size(); i++)
        {
            // Bytes 4E 61 BC 00 reverse to 0x00BC614E, which is 12345678. Shorter decimals are
            // zero-padded to 8 digits (1234 becomes "00001234"), and longer ones keep their last 8
            // digits.
            String tmp = String.valueOf(unsigned4BytesToInt(times.get(i), 0));
            if (tmp.length() >= 8)
            {
                result.add(tmp.substring(tmp.length() - 8, tmp.length()));
            } else
            {
                result.add(String.format("%8s", tmp).replace(" ", "0"));
            }

        }
        return result;
    }

    /**
     * 获取开门返回数据的电量
     *
     * @param data      合并后的原始数据
     * @param isJoin    判断是否有电量信息
     *
     * @return 返回计算出的电量百分比
     */
    public static double getBatteryPercent(byte[] data, boolean isJoin)
    {
        if (isJoin)
        {
            StringBuffer sb = new StringBuffer();
            sb.append(String.format("%02x", (data[22] & 0x000000FF)));
            sb.append(String.format("%02x", (data[23] & 0x000000FF)));

            // Bytes 22 and 23 form a big-endian 16-bit raw reading; 0F F0 gives 4080. Without the
            // joined form the result is 0.
            int battery = (data[22] & 0x000000FF) * 256 + (data[23] & 0x000000FF);

            return computeBatteryPercent(battery);
        }

        return 0;
    }

    /**
     * 计算蓝牙锁返回的电池电量是多少%
     *
     * @param v 蓝牙锁返回的电池代表的电压值
     *
     * @return 返回计算好的百分比
     */
    public static double computeBatteryPercent(int v)
    {
        // Converts to volts, then interpolates linearly between breakpoints: 10% per band from 5.0
        // V up and 5% per band below it. v=3800 gives about 6.030 V, which lies in the 5.92 to
        // 6.08 band: (6.030-5.92)/0.16*10+80 ≈ 86.9. Readings of 4084 or more give 100, and below
        // 4.5 V give 0.
        double num = (double) v * MAX_BATTERY_V / (double) MAX_BATTERY;
        if (num >= 6.48)
        {
            return 100;
        } else if (num >= 6.08)
        {
            return (num - 6.08) / (6.48 - 6.08) * 10 + 90f;
        } else if (num >= 5.92)
        {
            return (num - 5.92) / (6.08 - 5.92) * 10 + 80f;
        } else if (num >= 5.8)
        {
            return (num - 5.8) / (5.92 - 5.8) * 10 + 70f;
        } else if (num >= 5.68)
        {
            return (num - 5.68) / (5.8 - 5.68) * 10 + 60f;
        } else if (num >= 5.56)
        {
            return (num - 5.56) / (5.68 - 5.56) * 10 + 50f;
        } else if (num >= 5.44)
        {
            return (num - 5.44) / (5.56 - 5.44) * 10 + 40f;
        } else if (num >= 5.32)
        {
            return (num - 5.32) / (5.44 - 5.32) * 10 + 30f;
        } else if (num >= 5.16)
        {
            return (num - 5.16) / (5.32 - 5.16) * 10 + 20f;
        } else if (num >= 5)
        {
            return (num - 5) / (5.16 - 5) * 10 + 10f;
        } else if (num >= 4.8)
        {
            return (num - 4.8) / (5 - 4.8) * 5 + 5f;
        } else if (num >= 4.5)
        {
            return (num - 4.5) / (4.8 - 4.5) * 5f;
        }

        return 0;
    }

    public static long unsigned4BytesToInt(byte[] buf, int pos)
    {
        int firstByte = 0;
        int secondByte = 0;
        int thirdByte = 0;
        int fourthByte = 0;
        int index = pos;
        firstByte = (0x000000FF & buf[index]);
        secondByte = (0x000000FF & buf[index + 1]);
        thirdByte = (0x000000FF & buf[index + 2]);
        fourthByte = (0x000000FF & buf[index + 3]);
        // Reads four bytes from pos, most significant first; pos+3 must be inside buf. A lead byte
        // of 0x80 or more makes the int negative, and the long widening copies that sign, so the
        // mask restores the unsigned value: FF FF FF FF gives 4294967295.
        return ((long) (firstByte << 24 | secondByte << 16 | thirdByte << 8 | fourthByte))
                & 0xFFFFFFFFL;
    }

    //校验通过后返回帧中的密钥数据
    public static byte[] resolveKeyData(byte[] data){
        byte[] bt = null;
        //校验
        if(!isFrameValid(data)){
            return bt;
        }

        // isFrameValid has already ensured data[4]+5 is below the array length, so the copy from
        // index 5 stays in bounds.
        int keySize = data[4];
        int keySizeJ=keySize&0x000000ff;
        bt = new byte[keySizeJ];
        System.arraycopy(data, 5, bt, 0, keySizeJ);

        return bt;
    }

    /**
     * 对GATT返回数据是否完整校验
     *
     * @param data
     *
     * @return 如果返回数据完整，返回true；否则，返回false；
     */
    public static boolean isFrameValid(byte[] data){
        LogUtil.d(TAG, "isFrameValid data: ");
        if (data == null || data.length < 6)
        {
            return false;
        }
        //检验帧头
        if ((data[0] & 0x000000ff) != CommandUtils.FRAME_HEADER)
        {
            return false;
        }
        //检验data[2]是否为6
        if ((data[2] & 0x000000ff) != 6)
        {
            return false;
        }
        //data[4]长度位域
        int iLength = data[4] & 0x000000ff;
        // Requires room for the checksum byte after the data, at index iLength+5.
        if (iLength + 5 >= data.length)
        {
            return false;
        }
        //帧头到长度位的累加和
        int sum = (data[0] & 0xff)+SLAVE_ADDRESS + (data[1] & 0xff) + (data[2] & 0xff) + (data[3] & 0xff) + (data[4] & 0xff);
        //对data作累加取余
        for(int i = 0; i < iLength; i++){
            //依次叠加data要用的数据数据位
            sum += (data[i + 5] & 0xff);
        }
        //正确的校验值  如果求和后数值大于255，则进行取余（就是钟表里面的一个概念：表只有12小时，可是还能表现12以上的数字）
        if(sum >= 256) {
            sum = sum % 256;
        }
        //返回求和数据位与前面求和的data的校验码是否一致
        if(sum == (data[iLength + 5] & 0xff)){
            return true;
        }

        return false;
    }

}
