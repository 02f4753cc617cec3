/*
 * Passes context, format and MAC address to BaseCommand and nothing more; generateCommand returns
 * null, so it yields no bytes, and isValidData reports false.
 */
package com.elrivio.easyforall.Main.Comand;

import android.content.Context;

import com.elrivio.easyforall.Manager.Interfaces.BaseCommand;

import java.util.ArrayList;

/**
 * 连接锁
 */

public class ConnectCommand extends BaseCommand
{

    public ConnectCommand(Context context, int bluetoothFormat, String macAddress)
    {
        super(context, bluetoothFormat, macAddress);

    }

    @Override
    public ArrayList<byte[]> generateCommand(byte[] key)
    {

        return null;
    }

    @Override
    public boolean isValidData()
    {
        return false;
    }
}
