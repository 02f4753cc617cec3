package com.elrivio.easyforall.Manager.DB;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseErrorHandler;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.elrivio.easyforall.Manager.BluetoothManagerFactory;
import com.elrivio.easyforall.Utils.Aes256Utiles;
import com.elrivio.easyforall.Utils.LogUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * Singleton SQLite store of paired devices. Address, name, card ID and key list are stored
 * encrypted with Aes256Utiles.getUniqueId(mContext) as the key. Lookups encrypt the search value
 * and compare ciphertext, so a row is only found when the same input encrypts to the same stored
 * text.
 */
public class DeviceDB extends SQLiteOpenHelper {

    private static final String TAG = "DeviceDB";
    /**
     * Raising this runs onUpgrade, which is empty, so the existing table is left as it is.
     */
    private static final int DATABASE_VERSION = 1;
    private static final String DATABASE_NAME = "device.db";
    private static final String TABLE_NAME = "device";
    private static final String COLUMN_ADDRESS = "mac_address";
    private static final String COLUMN_LOCK_NAME = "lock_name";
    private static final String COLUMN_TYPE = "device_type";
    private static final String COLUMN_INDEX = "lock_index";
    private static final String COLUMN_CARD_ID = "card_id";
    private static final String COLUMN_ENCRYPTION = "encryption";
    private static final String COLUMN_DEFAULT_KEY = "default_key";
    private static final String COLUMN_eKEY = "eKey";
    private static final String COLUMN_SORT = "key_sort";


    private static final String CREATE_TABLE = "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + " " +
            "(_id INTEGER PRIMARY KEY AUTOINCREMENT," +
            COLUMN_ADDRESS + " TEXT, " +
            COLUMN_LOCK_NAME + " TEXT, " +
            COLUMN_CARD_ID + " TEXT, " +
            COLUMN_eKEY + " TEXT, " +
            COLUMN_ENCRYPTION + " INTEGER, " +
            COLUMN_TYPE + " INTEGER, " +
            COLUMN_INDEX + " INTEGER, " +
            COLUMN_SORT + " INTEGER, " +
            COLUMN_DEFAULT_KEY + " INTEGER )";
    private static DeviceDB deviceDB;
    private static Context mContext;

    /**
     * Initializes the DeviceDB with the provided Context.
     *
     * @param context The context to be set for DeviceDB.
     */
    public static void init(Context context) {
        // Must be called before the first getInstance. Both the helper and every encrypt and
        // decrypt key read mContext.
        mContext = context;
    }

    /**
     * Gets the singleton instance of DeviceDB.
     *
     * @return The singleton instance of DeviceDB.
     */
    public static DeviceDB getInstance() {
        // The helper is built once, from whatever context init stored by then. A later init
        // changes the key source but not the helper's context.
        if (deviceDB == null) {
            synchronized (DeviceDB.class) {
                if (deviceDB == null) {
                    deviceDB = new DeviceDB(mContext, DATABASE_NAME, null, DATABASE_VERSION);
                }
            }
        }

        return deviceDB;
    }

    /**
     * Private constructor for DeviceDB.
     *
     * @param context The context.
     * @param name    The database name.
     * @param factory The cursor factory.
     * @param version The database version.
     */
    private DeviceDB(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
        super(context, name, factory, version);
    }

    /**
     * Private constructor for DeviceDB.
     *
     * @param context      The context.
     * @param name         The database name.
     * @param factory      The cursor factory.
     * @param version      The database version.
     * @param errorHandler The database error handler.
     */
    private DeviceDB(Context context, String name, SQLiteDatabase.CursorFactory factory, int version,
                     DatabaseErrorHandler errorHandler) {
        super(context, name, factory, version, errorHandler);

    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(CREATE_TABLE);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }

    /**
     * Inserts a device into the database.
     *
     * @param deviceBean The device to be inserted.
     * @return Whether the insertion was successful.
     */
    public boolean insert(DeviceBean deviceBean) {

        // Duplicates are rejected before an index is assigned: locks by MAC address, guards by
        // card ID. Other types skip the check.
        switch (deviceBean.getType()) {
            case BluetoothManagerFactory.TYPE_LOCK:
                if (getDeviceByMacAddress(deviceBean.getMacAddress()) != null) {
                    return false;
                }
                break;
            case BluetoothManagerFactory.TYPE_GUARD:
                if (getDeviceByCardID(deviceBean.getCardID()) != null) {
                    return false;
                }
                break;
        }

        ArrayList<DeviceBean> deviceBeans = getAllDevices();
        // Ascending index order is needed so that the gap scan below finds the lowest free index
        // in a single pass.
        Collections.sort(deviceBeans, new Comparator<DeviceBean>() {
            @Override
            public int compare(DeviceBean o1, DeviceBean o2) {
                if (o1.getIndex() < o2.getIndex()) {
                    return -1;
                } else if (o1.getIndex() == o2.getIndex()) {
                    return 0;
                } else {
                    return 1;
                }
            }
        });

        // An empty table gives the first device index 1 and sort key 0.
        if (deviceBeans.size() == 0) {
            return insertDevice(deviceBean, 1, 0);
        }
        // lowest free index among the sorted devices, and the next sort key after the largest one
        int index = 1;
        int maxSortKey = -1;
        // All rows are scanned, so locks and guards share one index sequence. For example, indices
        // 1, 2, 4 with sort keys 0, 3, 1 give index 3 and sort key 4.
        for (DeviceBean tmpBean : deviceBeans) {
            LogUtil.d(TAG, "index: " + tmpBean.getIndex());
            if (maxSortKey < tmpBean.getSortIndex()) {
                maxSortKey = tmpBean.getSortIndex();
            }
            if (index == tmpBean.getIndex()) {
                index++;
            }

        }
        return insertDevice(deviceBean, index, maxSortKey + 1);
    }

    /**
     * Inserts a device into the database with the given index and sort index.
     *
     * @param deviceBean The device to be inserted.
     * @param index      The index of the device.
     * @param sortIndex  The sort index of the device.
     * @return Whether the insertion was successful.
     */
    private boolean insertDevice(DeviceBean deviceBean, int index, int sortIndex) {
        long result = -1;
        try {
            SQLiteDatabase sqLiteDatabase = getWritableDatabase();
            ContentValues values = new ContentValues();

            values.put(COLUMN_ADDRESS, Aes256Utiles
                    .encrypt(Aes256Utiles.getUniqueId(mContext), deviceBean.getMacAddress()));
            values.put(COLUMN_INDEX, index);
            values.put(COLUMN_TYPE, deviceBean.getType());
            values.put(COLUMN_ENCRYPTION, deviceBean.isEncryptionVersion() ? 1 : 0);
            // The index is appended to the stored name. For example, "Door" at index 3 is stored
            // as "Door 3".
            values.put(COLUMN_LOCK_NAME, Aes256Utiles
                    .encrypt(Aes256Utiles.getUniqueId(mContext),
                            deviceBean.getLockName() + " " + index));
            values.put(COLUMN_CARD_ID, Aes256Utiles
                    .encrypt(Aes256Utiles.getUniqueId(mContext), deviceBean.getCardID()));
            // A new device is never the default key. Only modifyDevice can set this to 1.
            values.put(COLUMN_DEFAULT_KEY, 0);
            values.put(COLUMN_SORT, sortIndex);

            // Keys are joined by single spaces, and extractDeviceData splits on spaces. A key that
            // contains a space therefore comes back as several keys, and an empty list is stored
            // as an encrypted empty string.
            StringBuilder keys = new StringBuilder();
            ArrayList<String> eKeys = deviceBean.geteKeys();
            for (int i = 0; i < eKeys.size(); i++) {
                keys.append(eKeys.get(i));
                if (i != eKeys.size() - 1) {
                    keys.append(" ");
                }
            }
            values.put(COLUMN_eKEY, Aes256Utiles
                    .encrypt(Aes256Utiles.getUniqueId(mContext), keys.toString()));

            // SQLiteDatabase.insert returns -1 on failure, which is what the result check relies
            // on.
            result = sqLiteDatabase.insert(TABLE_NAME, null, values);
            sqLiteDatabase.close();
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return result != -1;
    }

    /**
     * Gets all devices from the database.
     *
     * @return A list of all devices.
     */
    public ArrayList<DeviceBean> getAllDevices() {
        SQLiteDatabase sqLiteDatabase = getReadableDatabase();
        ArrayList<DeviceBean> deviceBeans = new ArrayList<>();
        DeviceBean tmpBean;
        // Rows come back in _id order, which is insertion order. They are not sorted by key_sort.
        Cursor c = sqLiteDatabase.query(TABLE_NAME, null, null, null, null, null, "_id");
        if (c.moveToFirst()) {
            do {
                // extractDeviceData gives null for a row it cannot decrypt or read: that row is
                // left out.
                tmpBean = extractDeviceData(c);
                if (tmpBean != null) {
                    deviceBeans.add(tmpBean);
                }
            } while (c.moveToNext());
        }
        c.close();

        sqLiteDatabase.close();


        return deviceBeans;
    }

    /**
     * Retrieves a device from the database based on its MAC address.
     *
     * @param macAddress The MAC address of the device to retrieve.
     * @return The device with the specified MAC address, or null if not found.
     */
    public DeviceBean getDeviceByMacAddress(String macAddress) {
        DeviceBean deviceBean = null;
        try {
            SQLiteDatabase sqLiteDatabase = getReadableDatabase();
            Cursor c = sqLiteDatabase.query(TABLE_NAME, null, "mac_address =? ",
                    new String[]{Aes256Utiles
                            .encrypt(Aes256Utiles.getUniqueId(mContext), macAddress)}, null, null, null);
            DeviceBean tmpBean;
            // If several rows match, the last one read wins. A row that fails extraction makes the
            // result null.
            if (c.moveToFirst()) {
                do {
                    tmpBean = extractDeviceData(c);
                } while (c.moveToNext());
                deviceBean = tmpBean;
            }
            c.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return deviceBean;
    }

    /**
     * Retrieves a device from the database based on its card ID.
     *
     * @param cardID The card ID of the device to retrieve.
     * @return The device with the specified card ID, or null if not found.
     */
    public DeviceBean getDeviceByCardID(String cardID) {
        DeviceBean deviceBean = null;
        try {
            SQLiteDatabase sqLiteDatabase = getReadableDatabase();
            Cursor c = sqLiteDatabase.query(TABLE_NAME, null, "card_id =? ",
                    new String[]{Aes256Utiles.encrypt(Aes256Utiles
                            .getUniqueId(mContext), cardID)}, null, null, null);
            DeviceBean tmpBean;
            if (c.moveToFirst()) {
                do {
                    tmpBean = extractDeviceData(c);
                } while (c.moveToNext());
                deviceBean = tmpBean;
            }
            c.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return deviceBean;
    }


    /**
     * Extracts device data from a database cursor.
     *
     * @param cursor The database cursor.
     * @return The extracted device data, or null if an error occurs.
     */
    private DeviceBean extractDeviceData(Cursor cursor) {
        try {
            int _id = cursor.getInt(cursor.getColumnIndex("_id"));
            String macAddress = Aes256Utiles.decrypt(Aes256Utiles
                    .getUniqueId(mContext), cursor.getString(cursor.getColumnIndex(COLUMN_ADDRESS)), true);
            String lockName = Aes256Utiles.decrypt(Aes256Utiles
                    .getUniqueId(mContext), cursor.getString(cursor.getColumnIndex(COLUMN_LOCK_NAME)), true);
            int type = cursor.getInt(cursor.getColumnIndex(COLUMN_TYPE));
            int index = cursor.getInt(cursor.getColumnIndex(COLUMN_INDEX));
            int encryption = cursor.getInt(cursor.getColumnIndex(COLUMN_ENCRYPTION));
            String cardId = Aes256Utiles.decrypt(Aes256Utiles
                    .getUniqueId(mContext), cursor.getString(cursor.getColumnIndex(COLUMN_CARD_ID)), true);
            // Only a stored 1 counts as true.
            boolean isDefaultKey = (cursor.getInt(cursor.getColumnIndex(COLUMN_DEFAULT_KEY)) == 1);
            int sortIndex = cursor.getInt(cursor.getColumnIndex(COLUMN_SORT));
            String tmpKey = Aes256Utiles.decrypt(Aes256Utiles
                    .getUniqueId(mContext), cursor.getString(cursor.getColumnIndex(COLUMN_eKEY)), true);
            ArrayList<String> keys = new ArrayList<>();

            // For example, "a b" gives [a, b]. An empty stored string splits into one empty
            // element, which is dropped, so the result is an empty list.
            String[] tmpKeys = tmpKey.split(" ");
            for (int i = 0; i < tmpKeys.length; i++) {
                if (!tmpKeys[i].equals("")) {
                    keys.add(tmpKeys[i]);
                }
            }

            DeviceBean tmp = new DeviceBean();
            tmp.setMacAddress(macAddress);
            tmp.setType(type);
            tmp.setIndex(index);
            tmp.setLockName(lockName);
            tmp.setEncryptionVersion(encryption == 1);
            tmp.setCardID(cardId);
            tmp.setDefaultKey(isDefaultKey);
            tmp.seteKeys(keys);
            tmp.set_id(_id);
            tmp.setSortIndex(sortIndex);
            return tmp;
        } catch (Exception e) {
            return null;
        }
    }


    /**
     * Deletes a device from the database.
     *
     * @param deviceBean The device to be deleted.
     * @return Whether the deletion was successful.
     */
    public boolean deleteDevice(DeviceBean deviceBean) {
        try {
            SQLiteDatabase sqLiteDatabase = getWritableDatabase();
            // Deletes by _id only, so the bean must come from this database. A new bean has _id 0,
            // which no AUTOINCREMENT row uses.
            int r = sqLiteDatabase.delete(TABLE_NAME, "_id = ? ",
                    new String[]{deviceBean.get_id() + ""});
            sqLiteDatabase.close();
            return r != 0;
        } catch (Exception e) {
            return false;
        }
    }


    /**
     * Modifies an existing device in the database.
     *
     * @param deviceBean The modified device information.
     * @return Whether the modification was successful.
     */
    public boolean modifyDevice(DeviceBean deviceBean) {
        try {
            ContentValues values = new ContentValues();
            values.put(COLUMN_ADDRESS, Aes256Utiles
                    .encrypt(Aes256Utiles.getUniqueId(mContext), deviceBean.getMacAddress()));
            // Unlike insert, the index is not appended here. A name read back already carries its
            // suffix and is stored unchanged.
            values.put(COLUMN_LOCK_NAME, Aes256Utiles
                    .encrypt(Aes256Utiles.getUniqueId(mContext), deviceBean.getLockName()));
            values.put(COLUMN_TYPE, deviceBean.getType());
            values.put(COLUMN_INDEX, deviceBean.getIndex());
            values.put(COLUMN_ENCRYPTION, deviceBean.isEncryptionVersion() ? 1 : 0);
            values.put(COLUMN_CARD_ID, Aes256Utiles
                    .encrypt(Aes256Utiles.getUniqueId(mContext), deviceBean.getCardID()));
            values.put(COLUMN_DEFAULT_KEY, deviceBean.isDefaultKey() ? 1 : 0);
            values.put(COLUMN_SORT, deviceBean.getSortIndex());

            StringBuilder keys = new StringBuilder();
            ArrayList<String> eKeys = deviceBean.geteKeys();
            for (int i = 0; i < eKeys.size(); i++) {
                keys.append(eKeys.get(i));
                if (i != eKeys.size() - 1) {
                    keys.append(" ");
                }
            }
            values.put(COLUMN_eKEY, Aes256Utiles.encrypt(Aes256Utiles
                    .getUniqueId(mContext), keys.toString()));
            SQLiteDatabase sqLiteDatabase = getWritableDatabase();
            // Overwrites every column of the row with that _id. There is no duplicate check, and
            // index, sort key and default flag are taken from the bean as given.
            int r = sqLiteDatabase.update(TABLE_NAME, values,
                    "_id = ?", new String[]{deviceBean.get_id() + ""});
            return r != 0;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }


    /**
     * Checks if a device exists in the database based on its key and type.
     *
     * @param key  The key of the device to check (MAC address or card ID).
     * @param type The type of the device.
     * @return Whether the device exists in the database.
     */
    public boolean isDeviceExists(String key, int type) {
        DeviceBean deviceBean = null;
        // Any other type reports false.
        switch (type) {
            case BluetoothManagerFactory.TYPE_LOCK:
                deviceBean = getDeviceByMacAddress(key);
                break;
            case BluetoothManagerFactory.TYPE_GUARD:
                deviceBean = getDeviceByCardID(key);
                break;
        }
        return deviceBean != null;
    }

    /**
     * Gets the number of devices of a specific type in the database.
     *
     * @param type The type of devices to count.
     * @return The number of devices of the specified type.
     */
    public int getDeviceCountByType(int type) {
        // Other types count as 0. This check also limits the value concatenated into the SQL below
        // to 1 or 2.
        if (type != BluetoothManagerFactory.TYPE_GUARD && type != BluetoothManagerFactory.TYPE_LOCK) {
            return 0;
        }

        int count = 0;
        SQLiteDatabase db = getReadableDatabase();

        String selectQuery = "SELECT COUNT(*) FROM " + TABLE_NAME + " WHERE " + COLUMN_TYPE + " = " + type;
        Cursor cursor = db.rawQuery(selectQuery, null);

        if (cursor != null) {
            cursor.moveToFirst();
            count = cursor.getInt(0);
            cursor.close();
        } else {
            cursor.close();
        }

        return count;
    }

}
