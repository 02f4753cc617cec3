// Stand-in guard: a card reader at a door, on Robolectric's Bluetooth shadows. While in range it
// advertises its "ASR" name and RSSI every second; a connection gets service 0000fff0 with fff1
// (read gives its 16-byte value) and fff2 (notify, with its descriptor); it joins the 18-byte
// packets written to it, decrypts them with the key its fff1 value gives under
// CommandUtils.DECRYPT_KEY, checks the 0x5A 0x0E open frame and records the card id it opened for.
// A silent guard never answers a connection.
package com.elrivio.easyforall;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.os.Handler;
import android.os.Looper;

import com.elrivio.easyforall.Main.Comand.CommandUtils;

import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import static org.robolectric.Shadows.shadowOf;

public class StandInGuard {
    private static final String BASE = "-0000-1000-8000-00805f9b34fb";
    public final BluetoothDevice device;
    public boolean inRange = true;
    public boolean silent;
    public final List<String> openedFor = new ArrayList<>();
    private final int rssi;
    private final byte[] value = new byte[16];
    private final ByteArrayOutputStream packets = new ByteArrayOutputStream();
    private final Handler handler = new Handler(Looper.getMainLooper());

    public StandInGuard(String mac, String name, int rssi) {
        this.rssi = rssi;
        new Random(mac.hashCode()).nextBytes(value);
        device = ShadowBluetoothDevice.newInstance(mac);
        shadowOf(device).setName(name);
        // A real device answers a connection later, not inside connectGatt.
        shadowOf(device).setGattConnectionInterceptor(gatt -> handler.post(() -> accept(gatt)));
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (inRange) {
                    for (BluetoothAdapter.LeScanCallback callback : new ArrayList<>(
                            shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks())) {
                        callback.onLeScan(device, StandInGuard.this.rssi, new byte[0]);
                    }
                }
                handler.postDelayed(this, 1000);
            }
        }, 500);
    }

    private static UUID uuid(String shortId) {
        return UUID.fromString("0000" + shortId + BASE);
    }

    private void accept(BluetoothGatt gatt) {
        if (silent || !inRange) {
            return;
        }
        BluetoothGattService service = new BluetoothGattService(uuid("fff0"), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic fff1 = new BluetoothGattCharacteristic(uuid("fff1"),
                BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE,
                BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
        fff1.setValue(value.clone());
        BluetoothGattCharacteristic fff2 = new BluetoothGattCharacteristic(uuid("fff2"),
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        fff2.addDescriptor(new BluetoothGattDescriptor(uuid("2902"), BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(fff1);
        service.addCharacteristic(fff2);
        ShadowBluetoothGatt shadow = shadowOf(gatt);
        shadow.addDiscoverableService(service);
        shadow.allowCharacteristicNotification(fff2);
        final BluetoothGattCallback app = shadow.getGattCallback();
        // The guard's side of the link: it sees each packet as it is written, then the app does.
        shadow.setGattCallback(new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt g, int status, int state) {
                app.onConnectionStateChange(g, status, state);
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt g, int status) {
                app.onServicesDiscovered(g, status);
            }

            @Override
            public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
                app.onCharacteristicRead(g, c, status);
            }

            @Override
            public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
                app.onDescriptorWrite(g, d, status);
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
                receive(shadowOf(g).getLatestWrittenBytes());
                app.onCharacteristicWrite(g, c, status);
            }

            @Override
            public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic c) {
                app.onCharacteristicChanged(g, c);
            }
        });
        shadow.notifyConnection(device.getAddress());
    }

    private void receive(byte[] packet) {
        int head = packet[0] & 0xFF;
        if (packet.length != 18 || packet[1] != 14 || (head != 0x51 && (head < 0x81 || head > 0x90))) {
            packets.reset();
            return;
        }
        packets.write(packet, 2, head == 0x51 ? 16 : head - 0x80);
        if (head == 0x51) {
            return;
        }
        try {
            byte[] key = aes(Cipher.DECRYPT_MODE, "NoPadding", CommandUtils.DECRYPT_KEY, value);
            byte[] frame = aes(Cipher.DECRYPT_MODE, "PKCS5Padding", key, packets.toByteArray());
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
            packets.reset();
        }
    }

    private static byte[] aes(int mode, String padding, byte[] key, byte[] data) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/ECB/" + padding);
        cipher.init(mode, new SecretKeySpec(key, "AES"));
        return cipher.doFinal(data);
    }
}
