// Stand-in for a Bluetooth LE door lock, old kind (named like Constants.LOCK_VERSION_ONE_*) or new kind
// (LOCK_VERSION_TWO_*), built on Robolectric's Bluetooth shadows. While in range it advertises its name
// and RSSI to the adapter's LE scan callbacks; a connectGatt to its address gets service fff0 with fff1
// (read: its 16-byte secret; written frames arrive there) and fff2 (notifications, with its descriptor).
// It plays the lock's side: keeps the app uid from the bind frame, answers the open frame (plain for the
// old kind, AES for the new one) with five one-time keys made from its clock and, new kind, its battery
// reading; it can report that it removed the key (0x40). Every answer is computed from what the app sent.
package com.elrivio.easyforall;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothProfile;

import com.elrivio.easyforall.Main.Beans.Util;

import org.robolectric.shadows.ShadowBluetoothGatt;

import java.util.Arrays;

import javax.crypto.Cipher;

import static org.robolectric.Shadows.shadowOf;

public class StandInLock extends StandInPeripheral {
    public final String name;
    public final String mac;
    private final boolean newKind;

    /** The lock's battery as its 12-bit converter reads it (full scale 6.5 V). */
    public int batteryReading = 4090;
    public byte[] boundUid;
    public final long[] issuedKeys = new long[5];
    public int connectAttempts;
    private int opens;

    public StandInLock(String name, String mac, int rssi) {
        super(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mac), name, rssi, nameRecord(name), 0, 500);
        this.name = name;
        this.mac = mac;
        newKind = name.startsWith("DH-ASL81XXE");
    }

    /** Advertising record: its complete local name (type 0x09). */
    private static byte[] nameRecord(String name) {
        byte[] record = new byte[name.length() + 2];
        record[0] = (byte) (name.length() + 1);
        record[1] = 0x09;
        System.arraycopy(name.getBytes(), 0, record, 2, name.length());
        return record;
    }

    public boolean isConnected() {
        return link != null;
    }

    /** Goes out of range: stops advertising, ignores connects and drops a live link, which the app hears as a link time-out (status 8). */
    public void leaveRange() {
        inRange = false;
        if (link != null) {
            BluetoothGatt gatt = link;
            BluetoothGattCallback callback = shadowOf(gatt).getGattCallback();
            shadowOf(gatt).setGattCallback(null);
            shadowOf(gatt).notifyDisconnection(mac);
            shadowOf(gatt).setGattCallback(callback);
            callback.onConnectionStateChange(gatt, 8, BluetoothProfile.STATE_DISCONNECTED);
        }
    }

    /** The lock removed this app's key on its side and tells the app (report 0x40). */
    public void reportRemoved() {
        boundUid = null;
        send(0x40, new byte[0]);
    }

    @Override
    protected void onConnect(BluetoothGatt gatt) {
        connectAttempts++;
        if (!inRange) return;
        final ShadowBluetoothGatt shadow = serve(gatt);
        received.reset();
        air.post(() -> shadow.notifyConnection(mac));
    }

    /** A packet is head byte (0x80 flag on the last one), command byte, then data. */
    @Override
    protected void receive(byte[] packet) {
        received.write(packet, 2, packet.length - 2);
        if ((packet[0] & 0x80) == 0) return;
        byte[] data = received.toByteArray();
        received.reset();
        try {
            answer(packet[1] & 0xFF, data);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    private void answer(int command, byte[] data) throws Exception {
        if (command == 0x01) { // bind: the app's 6-byte uid
            boundUid = Arrays.copyOf(data, 6);
            send(0x22, new byte[]{1});
        } else if (command == 17 && !newKind && boundUid != null && Arrays.equals(boundUid, Arrays.copyOf(data, 6))) {
            byte[] reply = new byte[22];
            reply[0] = 1; // opened
            putKeys(reply, 2);
            send(17, reply);
        } else if (command == 14 && newKind && boundUid != null) {
            byte[] frame = aes(Cipher.DECRYPT_MODE, "NoPadding", Util.getKey(boundUid, secret), data);
            int length = frame[4] & 0xFF;
            if ((frame[0] & 0xFF) != 0xA6 || frame[3] != 0x20 || sum(frame, 5 + length) != frame[5 + length]
                    || !Arrays.equals(boundUid, Arrays.copyOfRange(frame, 5, 11))) return;
            byte[] reply = new byte[32]; // the request's head, address and mode, its command + 1, length, data, checksum
            System.arraycopy(frame, 0, reply, 0, 3);
            reply[3] = (byte) (frame[3] + 1);
            reply[4] = 24;
            reply[5] = 1; // opened
            putKeys(reply, 7);
            reply[27] = (byte) (batteryReading >> 8);
            reply[28] = (byte) batteryReading;
            reply[29] = sum(reply, 29);
            byte[] macBytes = new byte[6];
            String[] parts = mac.split(":");
            for (int i = 0; i < 6; i++) macBytes[5 - i] = (byte) Integer.parseInt(parts[i], 16);
            send(14, aes(Cipher.ENCRYPT_MODE, "NoPadding", Util.getKey(macBytes, secret), reply));
        }
    }

    /** Five one-time keys of 8 digits from the lock's clock, little-endian 4 bytes each. */
    private void putKeys(byte[] out, int at) {
        long clock = System.currentTimeMillis() / 1000;
        opens++;
        for (int i = 0; i < 5; i++) {
            issuedKeys[i] = 10000000 + Math.floorMod(clock * 31 + i * 7919 + opens * 104729L, 90000000L);
            for (int b = 0; b < 4; b++) out[at + i * 4 + b] = (byte) (issuedKeys[i] >> (8 * b));
        }
    }

    /** Notifications of at most 18 data bytes: head 0x40 (0x80 on the last) + length + 1, command, data. */
    private void send(final int command, final byte[] data) {
        air.post(() -> {
            int offset = 0;
            do {
                int length = Math.min(18, data.length - offset);
                boolean last = offset + length == data.length;
                byte[] packet = new byte[length + 2];
                packet[0] = (byte) ((last ? 0x80 : 0x40) + length + 1);
                packet[1] = (byte) command;
                System.arraycopy(data, offset, packet, 2, length);
                offset += length;
                if (link == null) return;
                notify.setValue(packet);
                app.onCharacteristicChanged(link, notify);
            } while (offset < data.length);
        });
    }

    private static byte sum(byte[] bytes, int count) {
        int sum = 0;
        for (int i = 0; i < count; i++) sum += bytes[i] & 0xFF;
        return (byte) sum;
    }
}
