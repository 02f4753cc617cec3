/*
 * Pairs a BluetoothDevice with an RSSI reading and makes the pair Parcelable.
 */
package com.elrivio.easyforall.Manager.DB;

import android.bluetooth.BluetoothDevice;
import android.os.Parcel;
import android.os.Parcelable;

/** A scanned device with the signal strength it was seen at. */
public class BluetoothDeviceInfo implements Parcelable {
    private BluetoothDevice device;
    private int rssi;

    public BluetoothDeviceInfo() {
    }

    protected BluetoothDeviceInfo(Parcel in) {
        // The order mirrors writeToParcel: device first, then rssi. The BluetoothDevice class
        // loader lets the nested Parcelable be rebuilt.
        device = in.readParcelable(BluetoothDevice.class.getClassLoader());
        rssi = in.readInt();
    }

    public static final Creator<BluetoothDeviceInfo> CREATOR = new Creator<BluetoothDeviceInfo>() {
        @Override
        public BluetoothDeviceInfo createFromParcel(Parcel in) {
            return new BluetoothDeviceInfo(in);
        }

        @Override
        public BluetoothDeviceInfo[] newArray(int size) {
            return new BluetoothDeviceInfo[size];
        }
    };

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The caller's flags are passed on to the nested device.
        dest.writeParcelable(device, flags);
        dest.writeInt(rssi);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public BluetoothDevice getDevice() {
        return device;
    }

    public void setDevice(BluetoothDevice device) {
        this.device = device;
    }

    public int getRssi() {
        // RSSI is in dBm, so a nearer device gives a larger value; -50 beats -80, as in
        // GuardTest's strongest-guard case.
        return rssi;
    }

    public void setRssi(int rssi) {
        this.rssi = rssi;
    }
}
