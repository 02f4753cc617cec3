/*
 * Produces the encrypted packet list for a combined connect-and-open request. generateCommand
 * first decrypts the given key with CommandUtils.DECRYPT_KEY and uses the result to encrypt the
 * data held by BaseCommand. It then splits the cipher text into 18-byte packets tagged with the
 * cipher-text format. Any exception is printed and turned into a null result.
 */
package com.elrivio.easyforall.Main.Comand;

import android.content.Context;

import com.elrivio.easyforall.Main.Beans.Util;
import com.elrivio.easyforall.Manager.Interfaces.BaseCommand;

import java.util.ArrayList;

/**
 * 连接锁并且开锁
 */

public class ConnectAndOpenCommand extends BaseCommand
{

    public ConnectAndOpenCommand(Context context, int bluetoothFormat, String macAddress)
    {
        super(context, bluetoothFormat, macAddress);

    }

    @Override
    public ArrayList<byte[]> generateCommand(byte[] key)
    {
        try
        {
            byte[] data = super.getData();
            // Unlike OpenDoorCommand, the passed key is not used directly; only its decrypted form
            // is the encryption key.
            byte[] final_data = Util.Encrypt(data, Util.Decrypt(key, CommandUtils.DECRYPT_KEY));
            return composeEncryptData(final_data, CommandUtils.CIPHER_TEXT);
        } catch (Exception e)
        {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Same packet layout as CommandUtils.composeEncryptData: continuation packets start with 0x51,
     * and the last packet starts with 0x80 plus its byte count. A 16-byte input gives a single
     * packet marked 0x90.
     */
    public static ArrayList<byte[]> composeEncryptData(byte[] data, int bluetoothFormat)
    {
        ArrayList<byte[]> byteNum = new ArrayList<>();
        int num = 0;

        int len = data.length;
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
                byte[] sendData = new byte[CommandUtils.DATA_MAX_LEN];
                sendData[0] = (byte) (CommandUtils.TRANSLATE_BYTE);
                sendData[1] = (byte) bluetoothFormat;
                for (int j = start; j < start + 16; j++)
                {
                    sendData[j - start + 2] = data[j];
                }

                byteNum.add(sendData);
            } else
            {
                byte[] sendData = new byte[CommandUtils.DATA_MAX_LEN];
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

    @Override
    public boolean isValidData()
    {
        return true;
    }
}
