/*
 * Always builds one unencrypted packet from the data held by BaseCommand and ignores the key. The
 * packet is a split header byte from computeBLEHeaderByte, the format byte, then the data.
 */
package com.elrivio.easyforall.Main.Comand;

import android.content.Context;

import com.elrivio.easyforall.Manager.Interfaces.BaseCommand;

import java.util.ArrayList;

/**
 * 解绑接口
 */

public class UnbindCommand extends BaseCommand
{

    public UnbindCommand(Context context, int bluetoothFormat, String macAddress)
    {
        super(context, bluetoothFormat, macAddress);

    }

    @Override
    public ArrayList<byte[]> generateCommand(byte[] key)
    {
        byte[] bt;

        ArrayList<byte[]> list = new ArrayList<>();

        // A 4-byte payload becomes 6 bytes whose first byte is 0x80+4+1 = 0x85.
        bt = new byte[getData().length + 2];
        bt[0] = CommandUtils.computeBLEHeaderByte(getData(), true);
        bt[1] = getBluetoothFormat();
        System.arraycopy(getData(), 0, bt, 2, getData().length);
        list.add(bt);

        return list;
    }

    @Override
    public boolean isValidData()
    {
        return true;
    }
}
