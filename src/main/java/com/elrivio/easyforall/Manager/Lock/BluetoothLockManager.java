/*
 * Drives one Bluetooth LE lock link: it scans for and binds a new lock, connects to known locks by
 * MAC address, sends command packets and joins the lock's notification packets, then reports
 * results as broadcasts limited to this app's package. Commands wait in a queue. A connect command
 * stays at its head until a GATT callback or timer polls it, and nextCommand then sends the
 * following one. A connection runs through connect, service discovery, a read of the write
 * characteristic (its 16 bytes feed the key), enabling notifications and a descriptor write, after
 * which it either sends the bind packet or reports the MAC connect as done. Two main-looper
 * timers, one per command send and one per connect or disconnect, end a stalled step, and init
 * must run before scanning, connecting or sending because the adapter and context are static.
 */
package com.elrivio.easyforall.Manager.Lock;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import com.elrivio.easyforall.Main.Beans.LockVersionBean;
import com.elrivio.easyforall.Main.Beans.Util;
import com.elrivio.easyforall.Manager.Constants;
import com.elrivio.easyforall.Manager.DB.DeviceBean;
import com.elrivio.easyforall.Manager.DB.DeviceDB;
import com.elrivio.easyforall.Manager.Interfaces.BaseCommand;
import com.elrivio.easyforall.Manager.Interfaces.IBluetoothManager;
import com.elrivio.easyforall.Utils.LogUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Queue;
import java.util.UUID;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Singleton from getInstance. The link, reconnect flag and retry count are volatile because both
 * main-looper runnables and GATT callbacks read and write them.
 */
public class BluetoothLockManager implements IBluetoothManager {
    private static final String TAG = "BluetoothLockManager";

    /**
     * A connect command stays queued while it connects and is polled when onDescriptorWrite, a
     * clean disconnect or a timer ends it; nextCommand removes other commands as it sends them.
     */
    private final Queue<BaseCommand> commandQueue = new LinkedBlockingQueue<BaseCommand>();
    /**
     * Current link: set by the connectGatt calls and again in onCharacteristicRead, and cleared on
     * disconnect. sendLockInteractiveCommand treats null as not connected and reconnects.
     */
    private volatile BluetoothGatt mBluetoothGatt;
    private BluetoothGattCharacteristic writeCharacteristic;

    private static Context mContext;

    private static BluetoothAdapter adapter;
    private static BluetoothLockManager manager;

    private BluetoothGattCharacteristic readCharacteristic;
    private BluetoothDevice mCurrentDevice;

    // 扫描蓝牙所需变量
    private BluetoothDevice bestDevice;
    /**
     * Strongest candidates in the current bind scan: bestDevice for the bind names, bestOldDevice
     * for the exact LOCK_VERSION_ONE_NAME. startScan resets both, and mScheduleTimer prefers
     * bestDevice.
     */
    private BluetoothDevice bestOldDevice;

    /**
     * RSSI of each best device. It is compared only once its device is non-null, so the starting 0
     * never blocks the first match.
     */
    private int bestRssi;
    private int bestOldRssi;

    /**
     * Name given to the lock record created when a bind reply arrives; set by startScan.
     */
    private String defaultName;

    /**
     * True from a connect attempt until a type 1 command is sent. While it is true the timers
     * disconnect and close the link, and timeOutToNextCommand broadcasts its time-out only when it
     * is false.
     */
    private boolean isConnecting = false;

    /**
     * Decides how the GATT callbacks finish. False (scan bind) sends the bind packet and reports
     * failures as CMD_BIND with ERROR_BIND_FAIL. True (MAC connect) completes the queued connect
     * and reports failures under command 2 with ERROR_CONNECT_FAIL.
     */
    private boolean isConnectByMacAddress = false;

    /**
     * 16 bytes read from the write characteristic after discovery. Util.getKey combines them with
     * a seed both to build outgoing commands and to decrypt CMD_ENCRYPTION replies. A read shorter
     * than 16 bytes leaves the previous contents.
     */
    private byte[] characteristicValue = new byte[16];

    /**
     * Notification packets collected until one closes the message; cleared after each message and
     * before binding.
     */
    private ArrayList<byte[]> datas = new ArrayList<>();

    /**
     * Remaining packets of the command being written. onCharacteristicWrite sends one per
     * successful write and calls nextCommand once it is empty.
     */
    private LinkedBlockingQueue<byte[]> mSendData = new LinkedBlockingQueue<>();

    private static final int TIME_OUT = 5 * 1000;

    private static final int MAX_RETRY_COUNT = 3;

    private static final int TIME_OUT_NEXT_COMMAND = 5 * 1000;

    /**
     * Set by a failing GATT step so that the next clean disconnect reconnects to mCurrentDevice
     * instead of moving the queue on; connect(String) and disconnect() reset it.
     */
    private volatile boolean isReconnect = false;

    /**
     * Counts reconnects made under isReconnect; capped by MAX_RETRY_COUNT and reset to 0 once the
     * cap is reached.
     */
    private volatile int retryCount = 0;

    private Handler mHandler = new Handler(Looper.getMainLooper());
    // The bind scan's timer has its own handler, so clearing the commands' callbacks leaves it running.
    private Handler mScanHandler = new Handler(Looper.getMainLooper());
    /**
     * Fires TIME_OUT after sendCommand unless a notification or descriptor write cancels it. It
     * drops the queue head: a type 2 head goes back through connect(BaseCommand), and any other
     * leads to nextCommand. It then closes a link that is still connecting and broadcasts
     * ERROR_TIME_OUT with the device address.
     */
    private Runnable timeOutRunnable = new Runnable() {
        @Override
        public void run() {
            BaseCommand command = commandQueue.poll();
            if (command != null) {
                if (command.getType() == 2) {
                    connect(command);
                } else {
                    nextCommand();
                }
            }
            LogUtil.d(TAG, "timeOutRunnable");
            // The address is read before the link is closed so the error can name the device; it
            // is empty when there is no link.
            String address = mBluetoothGatt != null ? mBluetoothGatt.getDevice().getAddress() : "";
            if (isConnecting && mBluetoothGatt != null) {
                try {
                    mBluetoothGatt.disconnect();
                    mBluetoothGatt.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            Intent intent = new Intent("com.elrivio.easyforall.action.BLEERROR");
            intent.putExtra("key_error", Constants.ERROR_TIME_OUT);
            intent.putExtra("device_type", Constants.TYPE_LOCK);
            intent.putExtra("return_data", address);
            sendAppBroadcast(intent);
        }
    };

    private BluetoothLockManager() {

    }

    /**
     * Lazily creates the single instance under the class lock; init must still run to set the
     * static context and adapter.
     */
    public static IBluetoothManager getInstance() {
        synchronized (BluetoothLockManager.class) {
            if (manager == null) {
                manager = new BluetoothLockManager();
            }
            return manager;
        }
    }

    /**
     * Stores the context and takes the adapter from the Bluetooth system service. Scanning,
     * connecting and broadcasting all use these statics, so this must run first.
     */
    public static void init(Context context) {
        mContext = context;
        BluetoothManager bluetoothManager = (BluetoothManager) mContext.getSystemService(Context.BLUETOOTH_SERVICE);
        adapter = bluetoothManager.getAdapter();
    }

    @Override
    public void connect() {

    }

    /**
     * Fires TIME_OUT_NEXT_COMMAND after a connect or disconnect request unless a clean disconnect
     * or descriptor write cancels it. It closes a link that is still connecting, reports the
     * time-out only when not connecting, then takes the queue head: a type 2 command re-arms this
     * timer and reconnects to its MAC, and anything else goes to nextCommand.
     */
    private Runnable timeOutToNextCommand = new Runnable() {
        @Override
        public void run() {
            LogUtil.d(TAG, "timeOutToNextCommand time mill: " + System.currentTimeMillis());
            String macAdress = "";
            if (mBluetoothGatt != null) {
                macAdress = mBluetoothGatt.getDevice().getAddress();
            }
            if (isConnecting && mBluetoothGatt != null) {
                try {
                    mBluetoothGatt.disconnect();
                    mBluetoothGatt.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // Drops any other pending post of this timer, so only the one re-armed below can fire.
            mHandler.removeCallbacks(this);
            if (!isConnecting) {
                Intent intent = new Intent("com.elrivio.easyforall.action.BLEERROR");
                intent.putExtra("key_error", Constants.ERROR_TIME_OUT);
                intent.putExtra("device_type", Constants.TYPE_LOCK);
                intent.putExtra("return_data", macAdress);
                sendAppBroadcast(intent);
            }
            BaseCommand command = commandQueue.poll();
            if (command != null) {
                if (command.getType() == 2) {
                    mHandler.postDelayed(this, TIME_OUT_NEXT_COMMAND);
                    connect(command.getMacAddress());
                } else {
                    nextCommand();
                }
            }
        }
    };

    /**
     * Polls the head, if there is one, and sends it without waiting; callers invoke it once a step
     * has finished or timed out.
     */
    private void nextCommand() {
        LogUtil.d(TAG, "nextCommand");
        if (commandQueue.size() > 0) {
            LogUtil.d(TAG, "nextCommand command queue size: " + commandQueue.size());
            sendCommand(commandQueue.poll());
        }
    }

    /**
     * Runs the connection as a chain in which each successful callback starts the next GATT
     * operation. The failure branches of discovery, read, descriptor write and characteristic
     * write report the failure, close the link and set isReconnect.
     */
    private BluetoothGattCallback bluetoothGattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(final BluetoothGatt gatt, int status, int newState) {
            super.onConnectionStateChange(gatt, status, newState);
            LogUtil.d(TAG, "gatt device name" + gatt.getDevice().getName() + "status: " + status + " new State: " + newState);
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                // On a successful connect, service discovery continues the chain after a 50 ms
                // pause. A connect error reports under the bind or connect code, depending on
                // isConnectByMacAddress.
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    try {
                        Thread.sleep(50);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    gatt.discoverServices();
                } else {
                    if (!isConnectByMacAddress) {
                        sendFailMessage(gatt.getDevice().getAddress(), Constants.CMD_BIND, Constants.ERROR_BIND_FAIL);
                    } else {
                        sendFailMessage(gatt.getDevice().getAddress(), 2, Constants.ERROR_CONNECT_FAIL);
                    }
                    gatt.disconnect();
                    gatt.close();
                }
            } else {
                // Clean disconnect: the link is closed and forgotten, the next-command timer is
                // cancelled, and command 3 is reported as successful for this address.
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    gatt.close();
                    mBluetoothGatt = null;
                    LogUtil.d(TAG, "onConnectionStateChange disconnect command queue size: "
                            + commandQueue.size() + " is main thread " + (Looper.getMainLooper() == Looper.myLooper()) + " is reconnect: " + isReconnect);
                    mHandler.removeCallbacks(timeOutToNextCommand);
                    Intent intent = new Intent("action_ble_return_data");
                    intent.putExtra("command", 3);
                    intent.putExtra("device_type", Constants.TYPE_LOCK);
                    intent.putExtra("return_data", gatt.getDevice().getAddress());
                    intent.putExtra("result_boolean", true);
                    sendAppBroadcast(intent);
                    // After a failed step the same lock is reconnected. A retryCount of 0, 1 or 2
                    // allows another try, and at 3 it is reset to 0 with no reconnect. Otherwise
                    // the finished head is polled and the next command is sent.
                    if (isReconnect) {
                        LogUtil.d(TAG, "onConnectionStateChange isReconnect " + isReconnect);
                        if (mCurrentDevice != null) {
                            if (retryCount < MAX_RETRY_COUNT) {
                                retryCount++;
                                connect(mCurrentDevice.getAddress());
                            } else {
                                retryCount = 0;
                            }
                        }
                    } else {
                        commandQueue.poll();
                        nextCommand();
                    }
                } else {
                    // A disconnect with an error status closes this gatt in every case. Only a
                    // drop of the current link clears it and reports command 3 with the status as
                    // the reason.
                    gatt.disconnect();
                    gatt.close();
                    // The live link was lost (remote end, time-out): it is dropped and the pages told.
                    if (gatt == mBluetoothGatt) {
                        mBluetoothGatt = null;
                        sendFailMessage(gatt.getDevice().getAddress(), 3, status);
                    }
                }
            }
            // 133: generic GATT error
            if (status == 133) {
                gatt.close();
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            super.onServicesDiscovered(gatt, status);
            // Looks up the service and its two characteristics by fixed UUIDs. A missing
            // characteristic ends the link with no failure broadcast.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                BluetoothGattService gattService = gatt.getService(UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb"));
                if (gattService != null) {
                    writeCharacteristic = gattService.getCharacteristic(UUID.fromString("0000fff1-0000-1000-8000-00805f9b34fb"));
                    readCharacteristic = gattService.getCharacteristic(UUID.fromString("0000fff2-0000-1000-8000-00805f9b34fb"));
                    if (writeCharacteristic == null || readCharacteristic == null) {
                        gatt.disconnect();
                        return;
                    }
                    try {
                        Thread.sleep(50);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    // Reading the write characteristic is the next step; onCharacteristicRead
                    // turns its value into characteristicValue.
                    gatt.readCharacteristic(writeCharacteristic);
                }
            } else {
                if (!isConnectByMacAddress) {
                    sendFailMessage(gatt.getDevice().getAddress(), Constants.CMD_BIND, Constants.ERROR_BIND_FAIL);
                } else {
                    sendFailMessage(gatt.getDevice().getAddress(), 2, Constants.ERROR_CONNECT_FAIL);
                }
                gatt.disconnect();
                try {
                    Thread.sleep(50);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                gatt.close();
                isReconnect = true;
            }
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            super.onCharacteristicRead(gatt, characteristic, status);
            if (status == BluetoothGatt.GATT_SUCCESS) {
                // Records this gatt as the current link, which gennerateDeviceSecretKey reads for
                // the device address.
                mBluetoothGatt = gatt;
                byte[] value = characteristic.getValue();
                if (value != null && value.length >= 16) {
                    System.arraycopy(value, 0, characteristicValue, 0, characteristicValue.length);
                }
                try {
                    Thread.sleep(50);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                // Turns on notifications locally and writes ENABLE_NOTIFICATION_VALUE to each
                // descriptor of the read characteristic. The lock's replies then arrive in
                // onCharacteristicChanged, and the write result arrives in onDescriptorWrite.
                gatt.setCharacteristicNotification(readCharacteristic, true);

                List<BluetoothGattDescriptor> descriptors = readCharacteristic.getDescriptors();

                for (BluetoothGattDescriptor descriptor : descriptors) {
                    descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                    gatt.writeDescriptor(descriptor);
                }
            } else {
                if (!isConnectByMacAddress) {
                    sendFailMessage(gatt.getDevice().getAddress(), Constants.CMD_BIND, Constants.ERROR_BIND_FAIL);
                } else {
                    sendFailMessage(gatt.getDevice().getAddress(), 2, Constants.ERROR_CONNECT_FAIL);
                }
                gatt.disconnect();
                try {
                    Thread.sleep(50);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                gatt.close();
                isReconnect = true;
            }
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            super.onDescriptorWrite(gatt, descriptor, status);
            LogUtil.d(TAG, "onDescriptorWrite status: " + status + " is connected by mac address: " + isConnectByMacAddress);
            // Notifications are now on, so both timers are cancelled.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                mHandler.removeCallbacks(timeOutToNextCommand);
                mHandler.removeCallbacks(timeOutRunnable);
                // Scan bind path: the bind packet is sent. MAC path: command 2 is reported as
                // successful, the connect command is removed from the queue head, and the next
                // queued command is sent.
                if (!isConnectByMacAddress) {
                    try {
                        Thread.sleep(50);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    bindLock();
                } else {
                    Intent intent = new Intent("action_ble_return_data");
                    intent.putExtra("command", 2);
                    intent.putExtra("device_type", Constants.TYPE_LOCK);
                    intent.putExtra("return_data", gatt.getDevice().getAddress());
                    intent.putExtra("result_boolean", true);
                    sendAppBroadcast(intent);
                    LogUtil.d(TAG, "isConnectByMacAddress is false commandQueue: " + commandQueue.size());
                    commandQueue.poll();
                    nextCommand();
                }
            } else {
                if (!isConnectByMacAddress) {
                    sendFailMessage(gatt.getDevice().getAddress(), Constants.CMD_BIND, Constants.ERROR_BIND_FAIL);
                } else {
                    sendFailMessage(gatt.getDevice().getAddress(), 2, Constants.ERROR_CONNECT_FAIL);
                }
                gatt.disconnect();
                try {
                    Thread.sleep(50);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                gatt.close();
                isReconnect = true;
            }
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            super.onCharacteristicWrite(gatt, characteristic, status);
            if (status == BluetoothGatt.GATT_SUCCESS) {
                // A multi-packet command is written one packet per callback, so each write starts
                // only after the previous one succeeded.
                if (mSendData.size() > 0) {
                    byte[] datas = mSendData.poll();
                    writeCharacteristic.setValue(datas);
                    mBluetoothGatt.writeCharacteristic(writeCharacteristic);
                } else {
                    nextCommand();
                }
            } else {
                if (!isConnectByMacAddress) {
                    sendFailMessage(gatt.getDevice().getAddress(), Constants.CMD_BIND, Constants.ERROR_BIND_FAIL);
                } else {
                    sendFailMessage(gatt.getDevice().getAddress(), 2, Constants.ERROR_CONNECT_FAIL);
                }
                gatt.disconnect();
                try {
                    Thread.sleep(50);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                gatt.close();
                isReconnect = true;
            }
        }

        @Override
        public void onCharacteristicChanged(final BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            super.onCharacteristicChanged(gatt, characteristic);
            LogUtil.d(TAG, "onCharacteristicChanged");
            // Any notification cancels the send time-out, even before its message is complete.
            mHandler.removeCallbacks(timeOutRunnable);
            final byte[] value = characteristic.getValue();
            datas.add(value);
            // A negative first byte ends the message, and that packet's second byte is the command
            // code; earlier packets only build up in datas.
            if (value[0] < 0) {
                try {
                    byte[] data = combineAndValid(datas);
                    // A null result means the packets' check bytes differed, and the message is
                    // dropped. CMD_DEVICE_EXCEPTION deletes the stored record for this address,
                    // drops the link and reports the command; other codes go to parseData.
                    if (data != null) {
                        if (value[1] != Constants.CMD_DEVICE_EXCEPTION) {
                            parseData(data, value[1]);
                        } else {
                            DeviceBean bean = DeviceDB.getInstance().getDeviceByMacAddress(gatt.getDevice().getAddress());
                            DeviceDB.getInstance().deleteDevice(bean);
                            gatt.disconnect();
                            Intent intent = new Intent("action_ble_return_data");
                            intent.putExtra("command", Constants.CMD_DEVICE_EXCEPTION);
                            sendAppBroadcast(intent);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    // Cleared even after an exception or a mismatch, so the next message starts
                    // empty.
                    datas.clear();
                }
            }
        }
    };

    /**
     * Length carried in a packet's first byte: 128 is taken from the unsigned value of a negative
     * byte and 64 from any other byte. For 0x87, 135 - 128 = 7; for 0x45, 69 - 64 = 5.
     */
    private static int resolveDataLength(byte data) {
        if (data < 0) {
            return (data & 0xFF) - 128;
        } else {
            return (data & 0xFF) - 64;
        }
    }

    /**
     * Joins packets into one payload, in order. Each contributes resolveDataLength(first byte) - 1
     * bytes copied from index 2 on. For first bytes 0x45 and 0x83 the lengths are 5 and 3, giving
     * 4 + 2 = 6 bytes. A packet shorter than its stated length makes the copy throw an index
     * exception.
     */
    public static byte[] combineAndValid(ArrayList<byte[]> datas) throws ArrayIndexOutOfBoundsException {
        int dataLength = 0;
        for (int i = 0; i < datas.size(); i++) {
            dataLength += resolveDataLength(datas.get(i)[0]) - 1;
        }
        LogUtil.d(TAG, "data length: " + dataLength);
        byte[] result = new byte[dataLength];
        int verify = 0;
        int offset = 0;
        for (int i = 0; i < datas.size(); i++) {
            if (i == 0) {
                // The first packet's second byte is the check value, and any later packet with a
                // different second byte makes the whole message null.
                verify = (datas.get(i)[1] & 0xFF);
                System.arraycopy(datas.get(i), 2, result, 0, resolveDataLength(datas.get(i)[0]) - 1);
            } else {
                int verify1 = (datas.get(i)[1] & 0xFF);
                if (verify == verify1) {
                    System.arraycopy(datas.get(i), 2, result, offset, resolveDataLength(datas.get(i)[0]) - 1);
                } else {
                    return null;
                }
            }
            offset += resolveDataLength(datas.get(i)[0]) - 1;
        }
        return result;
    }

    /**
     * Switches on the unsigned command code: encrypted replies are decrypted, a bind reply stores
     * the new lock, and any other code is forwarded with its raw data.
     */
    private void parseData(byte[] data, byte command) {
        LogUtil.d(TAG, "onCharacteristicChanged: " + (command & 0xFF));
        switch (command & 0xFF) {
            case Constants.CMD_ENCRYPTION:
                parseDataEncryption(data);
                break;
            case Constants.REV_BIND:
                // Builds the lock record from the scan: defaultName, the chosen device's address,
                // an encryption-version flag set when its name contains LOCK_VERSION_TWO_NAME, and
                // a sortIndex equal to the current device count.
                DeviceBean bean = new DeviceBean();
                bean.setLockName(defaultName);
                bean.setType(Constants.TYPE_LOCK);
                bean.setMacAddress(mCurrentDevice.getAddress());
                bean.setEncryptionVersion(mCurrentDevice.getName().contains(Constants.LOCK_VERSION_TWO_NAME));
                bean.setSortIndex(DeviceDB.getInstance().getAllDevices().size());
                DeviceDB.getInstance().insert(bean);
                resolveBindData(data);
                Intent intent = new Intent("action_ble_return_data");
                intent.putExtra("command", Constants.CMD_BIND);
                intent.putExtra("bind_data", bean);
                intent.putExtra("result_boolean", true);
                sendAppBroadcast(intent);
                break;
            default:
                Intent returnCommand = new Intent("action_ble_return_data");
                returnCommand.putExtra("command", (int) command);
                returnCommand.putExtra("return_data", data);
                returnCommand.putExtra("result_boolean", true);
                sendAppBroadcast(returnCommand);
                break;
        }
    }

    /**
     * Decrypts with a key built from the reversed MAC bytes and characteristicValue, and the
     * decrypted byte at index 3 becomes the reported command. A null result or an exception ends
     * it with no broadcast.
     */
    private void parseDataEncryption(byte[] data) {
        try {
            byte[] result = Util.Decrypt(data, Util.getKey(gennerateDeviceSecretKey(), characteristicValue));
            if (result == null) return;
            for (int i = 0; i < result.length; i++) {
                LogUtil.d(TAG, " " + (0xFF & result[i]));
            }
            Intent intent = new Intent("action_ble_return_data");
            intent.putExtra("command", (int) result[3]);
            intent.putExtra("return_data", result);
            intent.putExtra("result_boolean", true);
            sendAppBroadcast(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Parses each colon-separated hex pair of the current MAC and stores the pairs from the end,
     * so the last pair becomes byte 0 of a six-byte array. Without a link it returns a new 8-byte
     * array instead.
     */
    private byte[] gennerateDeviceSecretKey() {
        byte[] result;
        if (mBluetoothGatt == null) {
            return new byte[8];
        } else {
            String address = mBluetoothGatt.getDevice().getAddress();
            String[] addressCode = address.split(":");
            result = new byte[addressCode.length];
            for (int i = 0; i < addressCode.length; i++) {
                int code = Integer.parseInt(addressCode[i], 16);
                result[addressCode.length - i - 1] = (byte) code;
            }
        }
        return result;
    }

    /**
     * Hands the bind payload to Util.resolveRevData with LockVersionBean as the target type.
     */
    private void resolveBindData(byte[] data) {
        Util.resolveRevData(data, LockVersionBean.class);
    }

    /**
     * Sends the 8-byte bind packet. Byte 0 is 0x87, which resolveDataLength reads as 7, so six
     * bytes follow the CMD_BIND code, and the array goes to Util.getByteArray with the context
     * before it is written. Returns without writing when no link or characteristic is ready, and
     * clears datas so the reply starts a new message.
     */
    private void bindLock() {
        LogUtil.d(TAG, "bind");
        datas.clear();
        if (writeCharacteristic == null || mBluetoothGatt == null) return;
        LogUtil.d(TAG, "bind door");
        byte[] pass = new byte[8];
        pass[0] = (byte) 0x87;
        pass[1] = Constants.CMD_BIND;
        Util.getByteArray(mContext, pass);
        writeCharacteristic.setValue(pass);
        boolean isSuccess = mBluetoothGatt.writeCharacteristic(writeCharacteristic);
        LogUtil.d(TAG, "bindLock isSuccess: " + isSuccess);
    }

    @Override
    public void disconnectAll() {

    }

    @Override
    public boolean isBleEnable() {
        return adapter.isEnabled();
    }

    /**
     * Starts a 6-second bind scan. It replaces the previous timer and resets the candidates and
     * the record name, and mScheduleTimer picks the device when time is up. With Bluetooth off it
     * only reports ERROR_BLE_DISABLE.
     */
    @Override
    public void startScan(String defaultName) {
        if (checkBle()) {
            return;
        }
        mScanHandler.removeCallbacks(mScheduleTimer);
        mScanHandler.postDelayed(mScheduleTimer, 6 * 1000);
        bestDevice = null;
        bestOldDevice = null;
        bestOldRssi = 0;
        bestRssi = 0;
        this.defaultName = defaultName;
        adapter.startLeScan(leScanCallback);
    }

    /**
     * Stops the scan and binds the strongest bind-name candidate, or else the strongest old-name
     * one. A candidate already stored as a lock is refused with result_boolean false, and finding
     * neither reports FAIL_REASON_SEARCH_ERROR.
     */
    private Runnable mScheduleTimer = new Runnable() {
        @Override
        public void run() {
            if (bestDevice != null) {
                LogUtil.d(TAG, "mScheduleTimer name: " + bestDevice.getName());
            }
            mScanHandler.removeCallbacks(this);
            adapter.stopLeScan(leScanCallback);
            LogUtil.d(TAG, "bestDevice == null: " + (bestDevice == null));
            Intent intent = new Intent("action_ble_return_data");
            intent.putExtra("command", Constants.CMD_BIND);
            if (bestDevice != null) {
                LogUtil.d(TAG, "bestDevice: " + bestDevice.getName());
                if (DeviceDB.getInstance().isDeviceExists(bestDevice.getAddress(), Constants.TYPE_LOCK)) {
                    intent.putExtra("result_boolean", false);
                    sendAppBroadcast(intent);
                    return;
                }
                // The chosen device is kept for the bind record and for reconnect retries.
                mCurrentDevice = bestDevice;
                connectDevice(bestDevice);
            } else if (bestOldDevice != null) {
                LogUtil.d(TAG, "bestOldDevice: " + bestOldDevice.getName());
                if (DeviceDB.getInstance().isDeviceExists(bestOldDevice.getAddress(), Constants.TYPE_LOCK)) {
                    intent.putExtra("result_boolean", false);
                    intent.putExtra("fail_reason", Constants.FAIL_REASON_DEVICE_EXISTS);
                    sendAppBroadcast(intent);
                    return;
                }
                mCurrentDevice = bestOldDevice;
                connectDevice(bestOldDevice);
            } else {
                intent.putExtra("result_boolean", false);
                intent.putExtra("fail_reason", Constants.FAIL_REASON_SEARCH_ERROR);
                sendAppBroadcast(intent);
            }
        }
    };

    /**
     * Keeps the strongest signal per group. Names containing LOCK_VERSION_ONE_BIND_NAME, or equal
     * to LOCK_VERSION_TWO_BIND_NAME while containing LOCK_VERSION_TWO_NAME, go to bestDevice, and
     * a name equal to LOCK_VERSION_ONE_NAME goes to bestOldDevice. Unnamed devices are ignored. A
     * higher RSSI, such as -50 over -70, replaces the pick, but an equal one does not.
     */
    private BluetoothAdapter.LeScanCallback leScanCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
            if (device != null) {
                LogUtil.d(TAG, "device name: " + device.getName() + " rssi: " + rssi);
            }
            if (device == null || device.getName() == null) return;
            if (device.getName().contains(Constants.LOCK_VERSION_ONE_BIND_NAME) || (device.getName().contains(Constants.LOCK_VERSION_TWO_NAME) && device.getName().equals(Constants.LOCK_VERSION_TWO_BIND_NAME))) {
                if (bestDevice == null) {
                    bestDevice = device;
                    bestRssi = rssi;
                } else if (bestRssi < rssi) {
                    bestDevice = device;
                    bestRssi = rssi;
                }
            } else if (device.getName().equals(Constants.LOCK_VERSION_ONE_NAME)) {
                if (bestOldDevice == null) {
                    bestOldDevice = device;
                    bestOldRssi = rssi;
                } else if (bestOldRssi < rssi) {
                    bestOldDevice = device;
                    bestOldRssi = rssi;
                }
            }
        }
    };

    /**
     * Starts the bind-path connection: it drops any current link, marks the attempt as connecting
     * and not by MAC, and asks for LE transport on Android 6.0 and later, where connectGatt
     * accepts it.
     */
    private void connectDevice(BluetoothDevice device) {
        disconnect();
        isConnecting = true;
        isConnectByMacAddress = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            mBluetoothGatt = device.connectGatt(mContext, false, bluetoothGattCallback, BluetoothDevice.TRANSPORT_LE);
        } else {
            mBluetoothGatt = device.connectGatt(mContext, false, bluetoothGattCallback);
        }
    }

    @Override
    public void stopScan() {
        adapter.stopLeScan(leScanCallback);
    }

    /**
     * Queues a connect command. With an empty queue it clears pending handler work, connects at
     * once and leaves the command as head; otherwise the command waits behind the others. The
     * next-command timer is re-armed for five seconds before the command is added.
     */
    @Override
    public synchronized void connect(BaseCommand command) {
        LogUtil.d(TAG, "connect time mill: " + System.currentTimeMillis() + " command queue size: " + commandQueue.size());
        if (checkBle()) {
            return;
        }
        // A pending delayed connect belongs to the queued command: it is cleared only when none is queued.
        if (commandQueue.size() == 0) mHandler.removeCallbacksAndMessages(null);
        mHandler.removeCallbacks(timeOutToNextCommand);
        mHandler.postDelayed(timeOutToNextCommand, TIME_OUT_NEXT_COMMAND);
        if (commandQueue.size() == 0) {
            if (command == null) return;
            connect(command.getMacAddress());
        }
        // The command stays queued until onDescriptorWrite, a clean disconnect or a timer polls
        // it.
        commandQueue.add(command);
    }

    /**
     * Connects by address after 500 ms. The old link is disconnected and forgotten first, and the
     * disconnect callback closes it. The delayed runnable is among the callbacks that
     * removeCallbacksAndMessages(null) can cancel.
     */
    private void connect(final String macAddress) {
        if (checkBle()) {
            return;
        }
        isReconnect = false;
        if (mBluetoothGatt != null) {
            mBluetoothGatt.disconnect();
            mBluetoothGatt = null;
        }
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                BluetoothDevice device = adapter.getRemoteDevice(macAddress);
                if (device != null) {
                    // The flags are set only when the connect actually starts, so the callbacks
                    // treat it as a MAC connect.
                    isConnectByMacAddress = true;
                    isConnecting = true;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        mBluetoothGatt = device.connectGatt(mContext, false, bluetoothGattCallback, BluetoothDevice.TRANSPORT_LE);
                    } else {
                        mBluetoothGatt = device.connectGatt(mContext, false, bluetoothGattCallback);
                    }
                }
            }
        }, 500);
    }

    /**
     * Removes every queued command for the command's MAC. If that device is the current link, it
     * re-arms the next-command timer and disconnects, and the disconnect callback then polls and
     * moves the queue on.
     */
    @Override
    public void disconnect(BaseCommand command) {
        if (mBluetoothGatt != null) {
            LogUtil.d(TAG, "disconnect name: " + mBluetoothGatt.getDevice().getName() + " time mill: " + System.currentTimeMillis() + " command queue size: " + commandQueue.size());
        }
        // With Bluetooth off it returns here, before checkBle, so no error is broadcast.
        if (!adapter.isEnabled()) return;
        if (checkBle()) {
            return;
        }
        removeAllDeviceCommands(command.getMacAddress());
        if (mBluetoothGatt != null && mBluetoothGatt.getDevice().getAddress().equals(command.getMacAddress())) {
            mHandler.removeCallbacks(timeOutToNextCommand);
            mHandler.postDelayed(timeOutToNextCommand, TIME_OUT_NEXT_COMMAND);
            disconnect();
        }
    }

    /**
     * Removes matching commands in place through the queue's iterator and keeps the order of the
     * rest.
     */
    public void removeAllDeviceCommands(String macAddress) {
        Iterator<BaseCommand> iterator = commandQueue.iterator();
        while (iterator.hasNext()) {
            BaseCommand command = iterator.next();
            if (command.getMacAddress().equals(macAddress)) {
                iterator.remove();
            }
        }
    }

    /**
     * Asks for a disconnect and clears the link and both characteristics at once, so a later send
     * sees no link and reconnects. Clearing isReconnect makes the disconnect callback move the
     * queue on instead of retrying.
     */
    private void disconnect() {
        if (checkBle()) {
            return;
        }
        if (mBluetoothGatt != null) {
            isReconnect = false;
            mBluetoothGatt.disconnect();
            mBluetoothGatt = null;
            writeCharacteristic = null;
            readCharacteristic = null;
        }
    }

    /**
     * Arms the five-second send time-out, then switches on type: 2 queues a connect, 3 disconnects
     * the current link, and 1 writes a lock command. Other types only arm the timer. With an empty
     * queue, all pending handler work is cleared first.
     */
    @Override
    public void sendCommand(BaseCommand command) {
        if (checkBle()) {
            return;
        }
        if (commandQueue.size() == 0) mHandler.removeCallbacksAndMessages(null);
        mHandler.removeCallbacks(timeOutRunnable);
        mHandler.postDelayed(timeOutRunnable, TIME_OUT);
        switch (command.getType()) {
            case 2:
                LogUtil.d(TAG, "TYPE_CONNECT_COMMAND");
                connect(command);
                break;
            case 3:
                disconnect();
                break;
            case 1:
                // Sending marks the link as no longer connecting, which changes what both timers
                // do.
                isConnecting = false;
                sendLockInteractiveCommand(command);
                break;
        }
    }

    /**
     * With no ready link it starts a reconnect to the command's MAC and reports
     * ERROR_SEND_COMMAND. The reported command is the key format for CMD_ENCRYPTION commands and
     * the Bluetooth format for others.
     */
    private void sendLockInteractiveCommand(BaseCommand bean) {
        if (writeCharacteristic == null || mBluetoothGatt == null) {
            connect(bean.getMacAddress());
            Intent intent = new Intent("com.elrivio.easyforall.action.BLEERROR");
            intent.putExtra("key_error", Constants.ERROR_SEND_COMMAND);
            intent.putExtra("command", bean.getBluetoothFormat() == Constants.CMD_ENCRYPTION ? bean.getKeyFormat() : bean.getBluetoothFormat());
            intent.putExtra("return_data", bean.getMacAddress());
            intent.putExtra("result_boolean", false);
            sendAppBroadcast(intent);
            return;
        }
        // The command builds its packets with a key made from the app UID and characteristicValue.
        // The first packet is written now and the rest follow through onCharacteristicWrite; a
        // refused write starts a reconnect.
        ArrayList<byte[]> datas = bean.generateCommand(Util.getKey(Util.setAppUID(mContext), characteristicValue));
        mSendData.clear();
        for (int i = 0; i < datas.size(); i++) {
            mSendData.add(datas.get(i));
        }
        byte[] data = mSendData.poll();
        writeCharacteristic.setValue(data);
        boolean isSendCommandSuccess = mBluetoothGatt.writeCharacteristic(writeCharacteristic);
        LogUtil.d(TAG, "send command isSendCommandSuccess: " + isSendCommandSuccess);
        if (!isSendCommandSuccess) {
            connect(bean.getMacAddress());
        }
    }

    /**
     * Returns true after broadcasting ERROR_BLE_DISABLE when the adapter is off, and callers
     * return early on true.
     */
    private boolean checkBle() {
        if (!adapter.isEnabled()) {
            Intent intent = new Intent("com.elrivio.easyforall.action.BLEERROR");
            intent.putExtra("key_error", Constants.ERROR_BLE_DISABLE);
            sendAppBroadcast(intent);
            return true;
        }
        return false;
    }

    /**
     * Failure result on the data action: command code, reason, lock type, device address and
     * result_boolean false.
     */
    private void sendFailMessage(String address, int command, int failReason) {
        Intent intent = new Intent("action_ble_return_data");
        intent.putExtra("command", command);
        intent.putExtra("fail_reason", failReason);
        intent.putExtra("device_type", Constants.TYPE_LOCK);
        intent.putExtra("return_data", address);
        intent.putExtra("result_boolean", false);
        sendAppBroadcast(intent);
    }

    /**
     * Limits delivery to receivers in this app's package.
     */
    private void sendAppBroadcast(Intent intent) {
        intent.setPackage(mContext.getPackageName());
        mContext.sendBroadcast(intent);
    }
}
