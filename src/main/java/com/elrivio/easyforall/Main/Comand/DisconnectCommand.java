/*
 * Passes context, format and MAC address to BaseCommand, then assigns macAddress again in the
 * constructor; generateCommand returns null, so no bytes are produced, and isValidData reports
 * false.
 */
package com.elrivio.easyforall.Main.Comand;

import android.content.Context;

import com.elrivio.easyforall.Manager.Interfaces.BaseCommand;

import java.util.ArrayList;

/**
 * 断开锁
 */

public class DisconnectCommand extends BaseCommand
{
    public DisconnectCommand(Context context, int bluetoothFormat, String macAddress)
    {
        super(context, bluetoothFormat, macAddress);
        this.macAddress=macAddress;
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
