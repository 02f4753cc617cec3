/*
 * Holds one request for a Bluetooth manager. Type and identification are fixed at construction,
 * while the MAC address, payload, encryption flag and format bytes are filled in later through
 * setters. Subclasses turn the payload into Bluetooth packets with generateCommand and report
 * through isValidData whether the payload is usable.
 */
package com.elrivio.easyforall.Manager.Interfaces;

import android.content.Context;

import com.elrivio.easyforall.Manager.DB.BluetoothDeviceInfo;

import java.util.ArrayList;

/**
 * A command for a manager. The type tells the manager what to do with it: 1 a frame to the lock,
 * 2 connect, 3 disconnect, 4 connect and open. The identification is the lock's MAC address or
 * the guard's card id.
 */
public abstract class BaseCommand {
    /**
     * Protected so subclasses can read it; it may be null, as for the UnbindCommand built in
     * CommandUtilsTest.
     */
    protected Context context;
    protected String macAddress;
    private final int type;
    private final String identification;
    private byte[] data;
    private boolean encryption;
    private byte bluetoothFormat;
    private byte keyFormat;
    private BluetoothDeviceInfo targetDevice;

    public BaseCommand(Context context, int type, String identification) {
        this.context = context;
        this.type = type;
        this.identification = identification;
    }

    public int getType() {
        return type;
    }

    public String getIdentification() {
        return identification;
    }

    public String getMacAddress() {
        return macAddress;
    }

    public void setMacAddress(String macAddress) {
        this.macAddress = macAddress;
    }

    public byte[] getData() {
        return data;
    }

    public void setData(byte[] data) {
        this.data = data;
    }

    public boolean isEncryption() {
        return encryption;
    }

    public void setEncryption(boolean encryption) {
        this.encryption = encryption;
    }

    public byte getBluetoothFormat() {
        return bluetoothFormat;
    }

    public void setBluetoothFormat(byte bluetoothFormat) {
        this.bluetoothFormat = bluetoothFormat;
    }

    public byte getKeyFormat() {
        return keyFormat;
    }

    public void setKeyFormat(byte keyFormat) {
        this.keyFormat = keyFormat;
    }

    public BluetoothDeviceInfo getTargetDevice() {
        return targetDevice;
    }

    /**
     * Returns the packets to write, in order. For UnbindCommand with format 0x0E and data 02 11
     * 22, the result is the single packet 84 0E 02 11 22.
     */
    public abstract ArrayList<byte[]> generateCommand(byte[] key);

    /**
     * Lets a caller check the payload before building packets.
     */
    public abstract boolean isValidData();
}
