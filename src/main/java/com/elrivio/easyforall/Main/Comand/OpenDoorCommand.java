/*
 * Turns the data held by BaseCommand into an open-door packet list. When isEncryption() is true,
 * the data is encrypted with the key as given and split by CommandUtils.composeEncryptData, and
 * any exception gives null. Otherwise a single plain packet is sent.
 */
package com.elrivio.easyforall.Main.Comand;

import android.content.Context;

import com.elrivio.easyforall.Main.Beans.Util;
import com.elrivio.easyforall.Manager.Interfaces.BaseCommand;

import java.util.ArrayList;

/**
 * 开门命令
 */

public class OpenDoorCommand extends BaseCommand
{

    public OpenDoorCommand(Context context, int bluetoothFormat, String macAddress)
    {
        super(context, bluetoothFormat, macAddress);

    }

    @Override
    public ArrayList<byte[]> generateCommand(byte[] key)
    {
        byte[] bt = null;
        ArrayList<byte[]> list = new ArrayList<>();
        if (isEncryption())
        {
            try
            {
                byte[] final_data = Util.Encrypt(getData(), key);

                return CommandUtils.composeEncryptData(final_data, CommandUtils.CIPHER_TEXT);
            } catch (Exception e)
            {
                e.printStackTrace();
            }

            return null;
        } else
        {
            // Plain packet is split header byte, format byte, then raw data; 4 data bytes make a
            // 6-byte packet starting 0x85.
            bt = new byte[getData().length + 2];
            bt[0] = CommandUtils.computeBLEHeaderByte(getData(), true);
            bt[1] = getBluetoothFormat();
            System.arraycopy(getData(), 0, bt, 2, getData().length);
            list.add(bt);
        }
        return list;
    }

    @Override
    public boolean isValidData()
    {
        return false;
    }
}
