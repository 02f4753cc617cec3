/*
 * Drives a BLE guard device: it scans for advertisers whose name contains "ASR", reports what it
 * found every four seconds by broadcast, and runs a command over a GATT connection to the
 * strongest device or the command's target. For a type 4 command the chain is connect, discover
 * the fff0 service, read the write characteristic for a 16-byte value, enable notifications on the
 * read characteristic, then write the packets the command builds from that value one by one and
 * disconnect. Incoming notifications are joined into frames and broadcast; failures and a 7-second
 * time-out are broadcast as errors. Timers run on a main-looper Handler, and the flags isOpening,
 * isSendingCommand and reTried are shared between the scan callback, the GATT callback and those
 * timers. init must run first, because the static context and adapter are set only there.
 */
package com.elrivio.easyforall.Manager.Guard;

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
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.elrivio.easyforall.Manager.Constants;
import com.elrivio.easyforall.Manager.DB.BluetoothDeviceInfo;
import com.elrivio.easyforall.Manager.Interfaces.BaseCommand;
import com.elrivio.easyforall.Manager.Interfaces.IBluetoothManager;
import com.elrivio.easyforall.Manager.Lock.BluetoothLockManager;
import com.elrivio.easyforall.Utils.LogUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Queue;
import java.util.UUID;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * A lazily created single instance; its state is reset by startScan and disconnect rather than by
 * creating a new object.
 */
public class BluetoothGuardManager implements IBluetoothManager {
    private static final String TAG = "BluetoothGuardManager";
    public static String BLUE_TOOTH_DEVICE_LIST = "BlueToothDeviceList";
    /**
     * Both are static and set only by init; most methods use them without a null check.
     */
    private static Context mContext;
    private static BluetoothAdapter adapter;
    private static BluetoothGuardManager manager;
    private BluetoothGatt mBluetoothGatt;
    private BluetoothGattCharacteristic writeCharacteristic;
    private BluetoothGattCharacteristic readCharacteristic;
    private BluetoothDevice mCurrentDevice;
    /**
     * Strongest device seen since the last startScan or disconnect; sendCommand will not connect
     * while this is null.
     */
    private BluetoothDeviceInfo bestDevice;
    /**
     * True from sendCommand until the last packet is written or startScan runs; while true, scan
     * results are ignored so the chosen device cannot change mid-command.
     */
    private boolean isOpening = false;
    /**
     * Lets an abnormal disconnect resend the command once; it is cleared on a successful connect,
     * on time-out and after the second failure.
     */
    private boolean reTried = false;
    /**
     * startScan sets this to 0, but the first ASR result is always taken because bestDevice is
     * null then; later ones replace it only if stronger, e.g. -70 then -55 makes -55 the best.
     */
    private int bestRssi;
    private ArrayList<BluetoothDeviceInfo> mDeviceList;
    /**
     * Outgoing packets of the current command, drained one per completed characteristic write.
     */
    private LinkedBlockingQueue<byte[]> mSendData = new LinkedBlockingQueue<>();
    private Queue<BaseCommand> commandQueue = new LinkedBlockingQueue<>();
    /**
     * Filled from the read of the write characteristic and handed to generateCommand; a read
     * shorter than 16 bytes leaves the previous content in place.
     */
    private byte[] characteristicValue = new byte[16];
    /**
     * Notification packets of the frame being assembled, cleared once a terminating packet is
     * handled.
     */
    private ArrayList<byte[]> datas = new ArrayList<>();
    private Handler mHandler = new Handler(Looper.getMainLooper());
    private boolean isSendingCommand = false;
    private volatile boolean isDeviceScaned = false;
    private BaseCommand currentCommand;
    /**
     * Posted 7000 ms after a connect starts; failure paths, any notification and the last packet's
     * write remove it.
     */
    private Runnable timeOutRunnable = new Runnable() {
        @Override
        public void run() {
            LogUtil.d(TAG, "timeout ");
            // The time-out is this command's failure: the disconnect below must not report another.
            isSendingCommand = false;

            // Only these command types hold a GATT connection that needs dropping.
            if (currentCommand.getType() == 2 ||
                    currentCommand.getType() == 4) {
                if (mBluetoothGatt != null) {
                    disconnectGatt(mBluetoothGatt);
                }
            }

            reTried = false;
            // Drops the head of the queue before trying the next command.
            commandQueue.poll();
            nextCommand();

            Intent failIntent = new Intent("com.elrivio.easyforall.action.BLEERROR");
            failIntent.putExtra("device_type", Constants.TYPE_GUARD);
            failIntent.putExtra("return_data", currentCommand.getIdentification());
            failIntent.putExtra("key_error", Constants.ERROR_TIME_OUT);
            failIntent.setPackage(mContext.getPackageName());
            mContext.sendBroadcast(failIntent);
            mHandler.removeCallbacks(timeOutRunnable);
        }
    };
    private String defaultName;
    private BluetoothAdapter.LeScanCallback leScanCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
            if (device == null) {
                return;
            }
            // Devices without an advertised name are skipped because the filter below tests the
            // name.
            if (device.getName() == null) {
                return;
            }
            if (isOpening) {
                LogUtil.d("BluetoothGuardM", "isOpening");
                return;
            }
            // Only names containing "ASR" are listed and can become bestDevice.
            if (device.getName().contains("ASR")) {
                addToBlueToothDeviceList(device,rssi);
                isDeviceScaned = true;
                if (bestDevice == null) {
                    bestDevice = new BluetoothDeviceInfo();
                    bestDevice.setDevice(device);
                    bestDevice.setRssi(rssi);
                    bestRssi = rssi;

                } else if (bestRssi < rssi) {
                    bestDevice.setDevice(device);
                    bestDevice.setRssi(rssi);
                    bestRssi = rssi;
                }
            }
        }
    };
    /**
     * First posted by startScan 4 s ahead, then it reposts itself every 4 s until sendCommand,
     * startScan or disconnect removes it. Example: a device seen at 2 s gives a true report at 4
     * s; nothing seen from 4 to 8 s gives a false report at 8 s and a scan restart at 9 s.
     */
    private Runnable mScheduleTimer = new Runnable() {

        @Override
        public void run() {
            if (bestDevice != null) {
                LogUtil.d(TAG, "mScheduleTimer name: " + bestDevice.getDevice().getName());
            }
            // Clears any pending copy so the repost below leaves exactly one timer queued.
            mHandler.removeCallbacks(this);
            LogUtil.d(TAG, "bestDevice == null: " + (bestDevice == null) + " isDeviceScaned: " + isDeviceScaned);
            Intent intent = new Intent("action_ble_return_data");
            intent.putExtra("command", Constants.CMD_SCAN);


            // isDeviceScaned is set only after addToBlueToothDeviceList has added to mDeviceList, so
            // the list is non-null and non-empty here. A bestDevice left over from an earlier
            // round still reports false if nothing was seen this round.
            if (bestDevice != null && isDeviceScaned) {
                LogUtil.d(TAG, "bestDevice: " + bestDevice.getDevice().getName());
                // The strongest device becomes the current device.
                mCurrentDevice = bestDevice.getDevice();
                intent.putExtra("result_boolean", true);
                Bundle bundle = new Bundle();
                // strongest signal first
                Collections.sort(mDeviceList, new Comparator<BluetoothDeviceInfo>() {
                    @Override
                    public int compare(BluetoothDeviceInfo o1, BluetoothDeviceInfo o2) {
                        if (o1.getRssi() < o2.getRssi()) {
                            return 1;
                        } else if (o1.getRssi() == o2.getRssi()) {
                            return 0;
                        } else
                            return -1;
                    }
                });
                // The list holds every distinct ASR device since startScan, not only those seen in
                // this 4-second round.
                bundle.putParcelableArrayList(BLUE_TOOTH_DEVICE_LIST,
                        mDeviceList);
                intent.putExtras(bundle);
                mContext.sendBroadcast(intent);


            } else {
                intent.putExtra("result_boolean", false);
                mContext.sendBroadcast(intent);
            }

            // Nothing seen this round, so the LE scan is stopped and restarted 1 s later, provided
            // Bluetooth is still on.
            if (!isDeviceScaned) {
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (adapter.isEnabled()) {
                            adapter.stopLeScan(leScanCallback);
                            adapter.startLeScan(leScanCallback);
                        }
                    }
                }, 1000);
            }
            mHandler.postDelayed(mScheduleTimer, 4000);
            // Reset so the next round counts only its own results.
            isDeviceScaned = false;
        }
    };
    private BluetoothGattCallback bluetoothGattCallback = new BluetoothGattCallback() {
        boolean isServiceDiscovered = false;

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            super.onConnectionStateChange(gatt, status, newState);
            isServiceDiscovered = false;
            LogUtil.d(TAG, "gatt device name" + gatt.getDevice().getName() + "status: " + status + " new State: " + newState);
            // Connection success leads to service discovery; a connected state with an error
            // status is reported as a connect failure and dropped.
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    reTried = false;
                    gatt.discoverServices();
                } else {
                    BluetoothManager mBluetoothManager = (BluetoothManager) mContext.getSystemService(Context.BLUETOOTH_SERVICE);
                    List<BluetoothDevice> connectedDevices = mBluetoothManager.getConnectedDevices(BluetoothGatt.GATT);
                    // The connected-device count is only logged.
                    LogUtil.d("BluetoothGuardM", "new state connected connectedDevices size " + connectedDevices.size());
                    mHandler.removeCallbacks(timeOutRunnable);
                    sendFailMessage(currentCommand.getIdentification(), 2, Constants.ERROR_CONNECT_FAIL);
                    disconnectGatt(gatt);
                }
            } else {
                // A disconnect with success status is the normal end after the last write or after
                // disconnectGatt.
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    LogUtil.d(TAG, "disconnect time mill: " + System.currentTimeMillis());
                    // isSendingCommand is true from connect until the first descriptor write
                    // succeeds or a failure is reported. A disconnect inside that window is
                    // reported as failure 11. A disconnect after sending has started is expected,
                    // because the last write calls disconnectGatt, so it reports nothing.
                    if (isSendingCommand) {
                        mHandler.removeCallbacks(timeOutRunnable);
                        sendFailMessage(currentCommand.getIdentification(), 2, Constants.ERROR_CONNECT_FAIL);
                    }
                    // close releases the GATT client; disconnectGatt relies on this step.
                    closeGatt(gatt);
                    BluetoothManager mBluetoothManager = (BluetoothManager) mContext.getSystemService(Context.BLUETOOTH_SERVICE);
                    List<BluetoothDevice> connectedDevices = mBluetoothManager.getConnectedDevices(BluetoothGatt.GATT);
                    LogUtil.d("BluetoothGuardM", "connectedDevices size " + connectedDevices.size());
                    // Cleared so a later type 2 connect does not disconnect a closed client.
                    mBluetoothGatt = null;
                    // The finished command leaves the queue, the next one is tried, and a fresh
                    // scan 50 ms later refreshes bestDevice.
                    commandQueue.poll();
                    nextCommand();
                    mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            startScan(null);
                        }
                    }, 50);


                } else {
                    // Disconnect with an error status, usually a connection attempt that did not
                    // succeed.
                    LogUtil.d(TAG, "disconnected time mill: " + System.currentTimeMillis());
                    closeGatt(gatt);
                    BluetoothManager mBluetoothManager = (BluetoothManager) mContext.getSystemService(Context.BLUETOOTH_SERVICE);
                    List<BluetoothDevice> connectedDevices = mBluetoothManager.getConnectedDevices(BluetoothGatt.GATT);
                    // retry the command once before falling back to a new scan
                    if (!reTried) {
                        LogUtil.d("BluetoothGuardM", "retry");
                        // sendCommand rescans instead of connecting when bestDevice is null.
                        sendCommand(currentCommand);
                        reTried = true;
                    } else {
                        reTried = false;
                        LogUtil.d("BluetoothGuardM", "connectedDevices size " + connectedDevices.size());
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                stopScan();
                                startScan(null);
                            }
                        });
                    }
                }


            }


        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            super.onServicesDiscovered(gatt, status);
            LogUtil.d(TAG, "onServicesDiscovered status: " + status);
            if (status == BluetoothGatt.GATT_SUCCESS) {
                // Both characteristics must live in this service; if the service itself is missing
                // nothing further happens here and the time-out ends the command.
                BluetoothGattService service = gatt.getService(UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb"));
                if (service != null) {
                    isServiceDiscovered = true;
                    writeCharacteristic = service.getCharacteristic(UUID.fromString("0000fff1-0000-1000-8000-00805f9b34fb"));
                    readCharacteristic = service.getCharacteristic(UUID.fromString("0000fff2-0000-1000-8000-00805f9b34fb"));
                    if (writeCharacteristic == null || readCharacteristic == null) {
                        Intent failIntent = new Intent("action_ble_return_data");

                        // The same failure shape as sendFailMessage, with the fail reason 2.
                        failIntent.putExtra("command", 2);
                        failIntent.putExtra("fail_reason", 2);
                        failIntent.putExtra("device_type", Constants.TYPE_GUARD);
                        failIntent.putExtra("return_data", currentCommand.getIdentification());
                        failIntent.putExtra("result_boolean", false);
                        failIntent.setPackage(mContext.getPackageName());
                        isSendingCommand = false;
                        mContext.sendBroadcast(failIntent);
                        disconnectGatt(gatt);
                        return;
                    }
                    try {
                        // Blocks the GATT callback thread for 50 ms before issuing the read.
                        Thread.sleep(50);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    // Reading the write characteristic supplies the 16-byte value that
                    // onCharacteristicRead stores for generateCommand.
                    gatt.readCharacteristic(writeCharacteristic);
                }
            }else{
                LogUtil.d(TAG, "discoverServices failed");
                mHandler.removeCallbacks(timeOutRunnable);
                sendFailMessage(currentCommand.getIdentification(), 2, Constants.ERROR_CONNECT_FAIL);
                disconnectGatt(gatt);
            }
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            super.onCharacteristicRead(gatt, characteristic, status);
            LogUtil.d(TAG, "onCharacteristicRead status: " + status);
            if (status == BluetoothGatt.GATT_SUCCESS) {
                // Kept so onCharacteristicWrite can send the remaining packets through this
                // client.
                mBluetoothGatt = gatt;
                byte[] value = characteristic.getValue();
                if (value != null && value.length >= 16) {
                    System.arraycopy(value, 0, characteristicValue, 0, characteristicValue.length);
                }
                // Notifications need both the local enable and a write of the enable value to the
                // descriptor; each successful descriptor write leads to onDescriptorWrite.
                gatt.setCharacteristicNotification(readCharacteristic, true);
                List<BluetoothGattDescriptor> descriptors = readCharacteristic.getDescriptors();
                for (BluetoothGattDescriptor descriptor : descriptors) {
                    descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                    boolean success = gatt.writeDescriptor(descriptor);
                    LogUtil.d(TAG, "is Write Descriptor Success: " + success);
                }
            } else {
                mHandler.removeCallbacks(timeOutRunnable);
                sendFailMessage(currentCommand.getIdentification(), 2, Constants.ERROR_CONNECT_FAIL);
                disconnectGatt(gatt);
            }
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            super.onDescriptorWrite(gatt, descriptor, status);
            LogUtil.d(TAG, "onDescriptorWrite status: " + status);
            if (status == BluetoothGatt.GATT_SUCCESS) {
                // The command turns the stored 16-byte value into one or more packets.
                ArrayList<byte[]> datas = currentCommand.generateCommand(characteristicValue);
                if (mSendData != null && datas != null) {
                    for (int i = 0; i < datas.size(); i++) {
                        mSendData.add(datas.get(i));
                    }
                    // Only the first packet is written here; the rest follow one per
                    // onCharacteristicWrite, since a new write is issued only after the previous
                    // one completes.
                    byte[] v = mSendData.poll();
                    if (writeCharacteristic != null) {
                        // Sending has begun, so the disconnect that ends this command is no longer
                        // treated as a failure.
                        isSendingCommand = false;
                        writeCharacteristic.setValue(v);
                        gatt.writeCharacteristic(writeCharacteristic);
                    }

                }

            } else {
                mHandler.removeCallbacks(timeOutRunnable);
                sendFailMessage(currentCommand.getIdentification(), 2, Constants.ERROR_CONNECT_FAIL);
                disconnectGatt(gatt);
            }
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            super.onCharacteristicWrite(gatt, characteristic, status);
            LogUtil.d(TAG, "onCharacteristicWrite status: " + status);
            if (status == BluetoothGatt.GATT_SUCCESS) {
                // Chains the writes; e.g. with three packets, the first goes out from
                // onDescriptorWrite, the next two from here, and the callback after the third
                // finds the queue empty.
                if (mSendData.size() > 0) {
                    LogUtil.d(TAG, "mSendData.size() > 0" + " mSendData.size()=" + mSendData.size());
                    byte[] v = mSendData.poll();
                    writeCharacteristic.setValue(v);
                    mBluetoothGatt.writeCharacteristic(writeCharacteristic);
                } else {
                    LogUtil.d(TAG, "mSendData.size() =0");
                    // Clearing isOpening lets scan results update bestDevice again.
                    isOpening = false;
                    mHandler.removeCallbacks(timeOutRunnable);
                    // The next command is started and this connection dropped; the disconnect
                    // callback then polls the queue and rescans.
                    nextCommand();
                    disconnectGatt(gatt);
                }
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            super.onCharacteristicChanged(gatt, characteristic);
            LogUtil.d(TAG, "onCharacteristicChanged ");
            // Any notification counts as a response, so the time-out is cancelled.
            mHandler.removeCallbacks(timeOutRunnable);
            byte[] value = characteristic.getValue();
            datas.add(value);

            // a negative first byte marks the last packet of a frame
            if (value[0] < 0) {
                try {
                    byte[] result = combineAndValid(datas);
                    if (result != null) {
                        // The second byte of the terminating packet is reported as the command
                        // code.
                        parseData(result, value[1]);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    // Cleared even after an exception so the next frame starts empty.
                    datas.clear();
                }
            }

        }
    };

    private BluetoothGuardManager() {
    }

    /**
     * Double-checked creation of the single instance under the class lock.
     */
    public static IBluetoothManager getInstance() {
        if (manager == null) {
            synchronized (BluetoothGuardManager.class) {
                if (manager == null) {
                    manager = new BluetoothGuardManager();
                }
            }
        }
        return manager;
    }

    /**
     * Must be called before any scan or command, since the adapter is obtained only here.
     */
    public static void init(Context context) {
        mContext = context;
        BluetoothManager bluetoothManager = (BluetoothManager) mContext.getSystemService(Context.BLUETOOTH_SERVICE);
        adapter = bluetoothManager.getAdapter();
    }

    @Override
    public boolean isBleEnable() {
        return adapter.isEnabled();
    }

    @Override
    public void connect() {

    }

    /**
     * Deduplicates by hardware address; a device already listed keeps its first RSSI, later
     * readings are not stored. An empty or null list is replaced by a new one holding this device.
     */
    public void addToBlueToothDeviceList(BluetoothDevice device, int rssi) {
         boolean isExist=false;
        if (mDeviceList != null && mDeviceList.size()>0) {
            for (int i=0;i<mDeviceList.size();i++){
                if(mDeviceList.get(i).getDevice().getAddress().equals(device.getAddress())){
                    isExist=true;
                }
            }
            if(!isExist) {
                BluetoothDeviceInfo store = new BluetoothDeviceInfo();
                store.setDevice(device);
                store.setRssi(rssi);
                mDeviceList.add(store);
            }
        } else {
            mDeviceList = new ArrayList<>();
            BluetoothDeviceInfo store = new BluetoothDeviceInfo();
            store.setDevice(device);
            store.setRssi(rssi);
            mDeviceList.add(store);
        }
    }

    @Override
    public void startScan(String defaultName) {
        // checkBle returns true when Bluetooth is off, after broadcasting the error.
        if (checkBle()) {
            return;
        }
        // Restarts the 4-second report cycle from now.
        mHandler.removeCallbacks(mScheduleTimer);
        mHandler.postDelayed(mScheduleTimer, 4000);
        bestDevice = null;
        bestRssi = 0;
        isOpening = false;
        this.defaultName = defaultName;
        // A fresh list, so reports cover only devices seen since this scan started.
        mDeviceList = new ArrayList<>();
        // Stopping first keeps the same callback from being registered twice.
        adapter.stopLeScan(leScanCallback);
        adapter.startLeScan(leScanCallback);

    }

    @Override
    public void disconnectAll() {

    }

    /**
     * Reports a failed command by broadcast, carrying the command code, the reason and the
     * command's identification.
     */
    private void sendFailMessage(String id, int command, int failReason) {
        // One failure a command: the disconnect that follows reports nothing more.
        isSendingCommand = false;
        Intent intent = new Intent("action_ble_return_data");
        intent.putExtra("command", command);
        intent.putExtra("fail_reason", failReason);
        intent.putExtra("device_type", Constants.TYPE_GUARD);
        intent.putExtra("return_data", id);
        intent.putExtra("result_boolean", false);
        mContext.sendBroadcast(intent);
    }

    /**
     * Announces that the given command is starting, with result false; connect uses it with 4
     * before connecting.
     */
    private void sendMessage(int command) {
        Intent intent = new Intent("action_ble_return_data");
        intent.putExtra("command", command);
        intent.putExtra("device_type", Constants.TYPE_GUARD);
        intent.putExtra("result_boolean", false);
        mContext.sendBroadcast(intent);
    }

    @Override
    public void stopScan() {
        if (adapter != null)
            adapter.stopLeScan(leScanCallback);
    }

    @Override
    public void connect(BaseCommand command) {
        LogUtil.d("BluetoothGuardM", "connect by command");
        if (checkBle()) return;
        // Type 2 only drops any current connection and restarts scanning.
        if (command.getType() == 2) {
            if (mBluetoothGatt != null) {
                mBluetoothGatt.disconnect();
            }
            this.startScan(null);
            return;
        }
        if (command.getType() == 4) {
            LogUtil.d("BluetoothGuardM", "connect by command bestDevice " + (bestDevice == null));
            if (bestDevice != null) {
                BluetoothDevice device = bestDevice.getDevice();
                // A target device in the command overrides the strongest scanned device.
                if (command.getTargetDevice() != null) {
                    device = command.getTargetDevice().getDevice();
                }
                LogUtil.d("BluetoothGuardM", "connect by command target device  " + (device == null));
                if (device != null) {
                    // Set before the connect so a disconnect during setup is reported as a
                    // failure.
                    isSendingCommand = true;
                    mHandler.removeCallbacks(timeOutRunnable);
                    // The command has 7 s before timeOutRunnable reports it.
                    mHandler.postDelayed(timeOutRunnable, 7000L);
                    sendMessage(4);
                    mBluetoothGatt = device.connectGatt(mContext, false, bluetoothGattCallback);
                    currentCommand = command;
                }


            }
        }
    }

    @Override
    public void disconnect(BaseCommand command) {
        if (!adapter.isEnabled()) {
            return;
        }
        if (checkBle()) return;
        if (mBluetoothGatt != null) {
            mBluetoothGatt.disconnect();
        }
        // Removes every pending callback: the scan timer, the time-out and any delayed rescans.
        mHandler.removeCallbacksAndMessages(null);
        adapter.stopLeScan(leScanCallback);
        // With no best device, the next sendCommand rescans instead of connecting.
        bestDevice = null;
        bestRssi = 0;
        Intent intent = new Intent("action_ble_return_data");
        intent.putExtra("command", 3);
        intent.putExtra("device_type", Constants.TYPE_GUARD);
        intent.putExtra("return_data", command.getIdentification());
        intent.putExtra("result_boolean", true);
        mContext.sendBroadcast(intent);
    }

    @Override
    public void sendCommand(BaseCommand command) {
        // Only types 2 and 4 are handled; others are ignored silently.
        if (command.getType() != 2 && command.getType() != 4) {
            return;
        }
        if (bestDevice != null) {
            // Stops the periodic scan reports and the scan itself for the duration of the command.
            mHandler.removeCallbacks(mScheduleTimer);
            mHandler.removeCallbacks(timeOutRunnable);
            adapter.stopLeScan(leScanCallback);
        } else {
            // With no device yet, the command is dropped, not queued, and a new scan is started.
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    stopScan();
                    startScan(null);
                }
            });
            return;
        }

        // Blocks scan results from changing bestDevice while the command runs.
        isOpening = true;

        connect(command);
    }

    /**
     * Returns true when Bluetooth is off, meaning the caller must stop.
     */
    private boolean checkBle() {

        if (!adapter.isEnabled()) {
            Intent intent = new Intent("com.elrivio.easyforall.action.BLEERROR");
            intent.putExtra("key_error", Constants.ERROR_BLE_DISABLE);
            intent.setPackage(mContext.getPackageName());
            mContext.sendBroadcast(intent);
            return true;
        }
        return false;
    }

    private void closeGatt(BluetoothGatt gatt) {
        if (gatt != null) {
            gatt.close();
        }
    }

    /**
     * close() runs in onConnectionStateChange when the disconnect is reported.
     */
    private void disconnectGatt(BluetoothGatt gatt) {
        if (gatt != null) {
            gatt.disconnect();
        }
    }

    /**
     * Takes the next queued command, if any, and sends it; an empty queue does nothing.
     */
    private void nextCommand() {
        if (commandQueue.size() > 0) {
            sendCommand(commandQueue.poll());
        }
    }

    /**
     * Broadcasts a complete, validated frame together with the command code taken from its last
     * packet.
     */
    private void parseData(byte[] result, int command) {
        Intent intent = new Intent("action_ble_return_data");
        intent.putExtra("command", command);
        intent.putExtra("device_type", Constants.TYPE_GUARD);
        intent.putExtra("return_data", result);
        intent.putExtra("result_boolean", true);
        mContext.sendBroadcast(intent);
    }

    /**
     * Joins the packets and validates them using BluetoothLockManager's routine; a null result
     * means the frame is dropped.
     */
    private byte[] combineAndValid(ArrayList<byte[]> datas) {
        return BluetoothLockManager.combineAndValid(datas);
    }
}
