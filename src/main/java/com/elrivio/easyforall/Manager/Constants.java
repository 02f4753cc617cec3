/*
 * Holds shared plain constant values: UUID strings, string keys and action names, command and
 * response codes, error and failure-reason codes, device-type numbers and device name strings.
 */
package com.elrivio.easyforall.Manager;

public class Constants {
    /**
     * The service, send and receive identifiers are in 128-bit UUID text form and differ only in
     * their first group.
     */
    public static final String SERVICE_UUID_KEY_DATA = "0000fff0-0000-1000-8000-00805f9b34fb";
    public static final String SEND_UUID_KEY_DATA = "0000fff1-0000-1000-8000-00805f9b34fb";// 발신
    public static final String RCV_UUID_KEY_DATA = "0000fff2-0000-1000-8000-00805f9b34fb";// 수신

    public static final String KEY_CMD = "command";
    public static final String KEY_REC_DATA = "return_data";
    public static final String KEY_RESULT_BOOLEAN = "result_boolean";
    public static final String ACTION_BLE_RETURN_DATA = "action_ble_return_data";
    public static final String KEY_ERROR = "key_error";
    public static final String ACTION_ERROR = "com.elrivio.easyforall.action.BLEERROR";

    /**
     * CMD_ERROR_RETURN and REV_OTHER both equal 0xFF, so a byte compared against either one
     * matches the same value.
     */
    public static final int CMD_ERROR_RETURN = 0xFF;
    public static final int CMD_DEVICE_EXCEPTION = 0x40;

    // lock command
    public static final int CMD_ENCRYPTION = 0x0E;
    /**
     * CMD_BIND and CMD_SCAN are both 0x01, so one switch over commands cannot list both as
     * separate case labels.
     */
    public static final int CMD_BIND = 0x01;

    public static final int ERROR_BLE_DISABLE = 1;
    public static final int ERROR_SEND_COMMAND = 2;
    public static final int ERROR_TIME_OUT = 3;
    public static final int ERROR_BIND_FAIL = 10;
    public static final int ERROR_CONNECT_FAIL = 11;

    public static final String KEY_BIND_DATA = "bind_data";

    public static final int REV_BIND = 0x22;
    public static final int REV_OTHER = 0xFF;

    public static final int EXCEPTION_SCREEN_OFF = 0x04;
    public static final int EXCEPTION_SCREEN_ON = 0x05;
    public static final int EXCEPTION_IN_BACKGROUND = 0x06;
    public static final int EXCEPTION_OUT_BACKGROUND = 0x07;
    public static final int EXCEPTION_BLE_ON = 0x08;
    public static final int EXCEPTION_BLE_OFF = 0x09;


    public static final String APPUID = "uid";


    /**
     * These have the same values as BluetoothManagerFactory.TYPE_LOCK and TYPE_GUARD, so changing
     * one pair without the other makes them disagree.
     */
    public static final int TYPE_LOCK = 1;
    public static final int TYPE_GUARD = 2;

    public static final String KEY_DEVICE_TYPE = "device_type";
    public static final int CMD_SCAN = 0x01;

    public static final String GUARD_BLE_NAME = "ASR";

    public static final int FAIL_REASON_DEVICE_EXISTS = 1;
    public static final int FAIL_REASON_SEARCH_ERROR = 2;
    public static final String KEY_FAIL_REASON = "fail_reason";

    /**
     * These four names are not final, so any code can reassign them at runtime, unlike every other
     * constant here.
     */
    public static String LOCK_VERSION_ONE_BIND_NAME = "DH-ASL81XXX-B1";
    public static String LOCK_VERSION_TWO_BIND_NAME = "DH-ASL81XXE-B1";

    public static String LOCK_VERSION_ONE_NAME = "DH-ASL81XXX-B";
    public static String LOCK_VERSION_TWO_NAME = "DH-ASL81XXE";

    public static final String SP_NAME = "settings";

}
