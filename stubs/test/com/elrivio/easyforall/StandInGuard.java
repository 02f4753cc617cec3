// Stand-in guard: a card reader at a door, on Robolectric's Bluetooth shadows. While in range it
// advertises its "ASR" name and RSSI every second; a connection gets service 0000fff0 with fff1
// (read gives its 16-byte value) and fff2 (notify, with its descriptor); it joins the 18-byte
// packets written to it, decrypts them with the key its fff1 value gives under
// CommandUtils.DECRYPT_KEY, checks the 0x5A 0x0E open frame and records the card id it opened for.
// A silent guard never answers a connection.
package com.elrivio.easyforall;

import android.bluetooth.BluetoothGatt;

import com.elrivio.easyforall.Main.Comand.CommandUtils;

import org.robolectric.shadows.ShadowBluetoothDevice;

import java.util.ArrayList;
import java.util.List;

import javax.crypto.Cipher;

public class StandInGuard extends StandInPeripheral {
    public boolean silent;
    public final List<String> openedFor = new ArrayList<>();

    public StandInGuard(String mac, String name, int rssi) {
        super(ShadowBluetoothDevice.newInstance(mac), name, rssi, new byte[0], 500, 1000);
    }

    // A real device answers a connection later, not inside connectGatt.
    @Override
    protected void onConnect(final BluetoothGatt gatt) {
        air.post(() -> {
            if (!silent && inRange) {
                serve(gatt).notifyConnection(device.getAddress());
            }
        });
    }

    @Override
    protected void receive(byte[] packet) {
        int head = packet[0] & 0xFF;
        if (packet.length != 18 || packet[1] != 14 || (head != 0x51 && (head < 0x81 || head > 0x90))) {
            received.reset();
            return;
        }
        received.write(packet, 2, head == 0x51 ? 16 : head - 0x80);
        if (head == 0x51) {
            return;
        }
        try {
            byte[] key = aes(Cipher.DECRYPT_MODE, "NoPadding", CommandUtils.DECRYPT_KEY, secret);
            byte[] frame = aes(Cipher.DECRYPT_MODE, "PKCS5Padding", key, received.toByteArray());
            int n = frame.length;
            int sum = 0;
            for (int i = 0; i < n - 1; i++) {
                sum += frame[i];
            }
            if ((frame[0] & 0xFF) == 0x5A && frame[1] == 0x0E && frame[2] == n - 4 && frame[3] == 0
                    && (byte) sum == frame[n - 1]) {
                StringBuilder id = new StringBuilder();
                for (int i = 4; i < n - 1; i++) {
                    id.append(String.format("%02X", frame[i] & 0xFF));
                }
                openedFor.add(id.toString());
            }
        } catch (Exception e) {
            // not a frame this guard understands
        } finally {
            received.reset();
        }
    }
}
