// Shared base of the Bluetooth LE stand-ins (lock, guard): advertising, service fff0/fff1/fff2 and the link that shows written bytes to the device.
package com.elrivio.easyforall;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.shadows.ShadowBluetoothGatt;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Random;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import static org.robolectric.Shadows.shadowOf;

/**
 * Gives subclasses a simulated LE device on Robolectric's shadows. Its 16-byte secret is seeded
 * from the address hash, so each address gets the same one on every run. A main-looper task shows
 * the given record and rssi to a copy of the adapter's scan callbacks while inRange, and
 * reschedules itself either way. The serve method, which a subclass's onConnect may call, fills
 * fff1 with the secret, enables fff2 notifications and puts Link before the app's callback. Each
 * write then reaches receive first, and leaving the connected state clears link.
 */
public abstract class StandInPeripheral {
    public final BluetoothDevice device;
    public boolean inRange = true;
    protected final byte[] secret = new byte[16];
    protected final Handler air = new Handler(Looper.getMainLooper());
    protected final ByteArrayOutputStream received = new ByteArrayOutputStream();
    protected BluetoothGatt link;
    protected BluetoothGattCallback app;
    protected BluetoothGattCharacteristic notify;

    /** Names the device, takes its connects, and from firstMs on shows record and rssi to LE scans every everyMs while in range. */
    protected StandInPeripheral(BluetoothDevice device, String name, final int rssi, final byte[] record, int firstMs, final int everyMs) {
        this.device = device;
        new Random(device.getAddress().hashCode()).nextBytes(secret);
        shadowOf(device).setName(name);
        shadowOf(device).setGattConnectionInterceptor(this::onConnect);
        air.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (inRange) {
                    for (BluetoothAdapter.LeScanCallback callback : new ArrayList<>(
                            shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks())) {
                        callback.onLeScan(StandInPeripheral.this.device, rssi, record);
                    }
                }
                air.postDelayed(this, everyMs);
            }
        }, firstMs);
    }

    protected abstract void onConnect(BluetoothGatt gatt);

    /** Called with each packet the app writes, before the app hears the write went through. */
    protected abstract void receive(byte[] packet);

    /** Gives the gatt service fff0: fff1 (read: the secret; written to) and fff2 (notify, with descriptor 2902), and sits in its link. */
    protected ShadowBluetoothGatt serve(BluetoothGatt gatt) {
        BluetoothGattService service = new BluetoothGattService(uuid("fff0"), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic write = new BluetoothGattCharacteristic(uuid("fff1"),
                BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE,
                BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
        write.setValue(secret.clone());
        notify = new BluetoothGattCharacteristic(uuid("fff2"), BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
        notify.addDescriptor(new BluetoothGattDescriptor(uuid("2902"), BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(write);
        service.addCharacteristic(notify);
        ShadowBluetoothGatt shadow = shadowOf(gatt);
        shadow.addDiscoverableService(service);
        shadow.allowCharacteristicNotification(notify);
        app = shadow.getGattCallback();
        shadow.setGattCallback(new Link());
        link = gatt;
        return shadow;
    }

    /** Sits between the app's callback and the link: the device sees what the app writes. */
    private class Link extends BluetoothGattCallback {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            if (newState != BluetoothProfile.STATE_CONNECTED && gatt == link) link = null;
            app.onConnectionStateChange(gatt, status, newState);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            app.onServicesDiscovered(gatt, status);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            app.onCharacteristicRead(gatt, characteristic, status);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            app.onDescriptorWrite(gatt, descriptor, status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            receive(shadowOf(gatt).getLatestWrittenBytes());
            app.onCharacteristicWrite(gatt, characteristic, status);
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            app.onCharacteristicChanged(gatt, characteristic);
        }
    }

    protected static byte[] aes(int mode, String padding, byte[] key, byte[] data) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/ECB/" + padding);
        cipher.init(mode, new SecretKeySpec(key, "AES"));
        return cipher.doFinal(data);
    }

    private static UUID uuid(String shortId) {
        return UUID.fromString("0000" + shortId + "-0000-1000-8000-00805f9b34fb");
    }
}
