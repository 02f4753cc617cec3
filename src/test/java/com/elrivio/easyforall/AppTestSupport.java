/*
 * Test helpers. resetSingletons rebuilds the database and Bluetooth manager singletons for the
 * current test application, and storeLock and storeCard put one device row into DeviceDB and read
 * it back.
 */
package com.elrivio.easyforall;

import com.elrivio.easyforall.Manager.DB.DeviceBean;
import com.elrivio.easyforall.Manager.DB.DeviceDB;

import java.lang.reflect.Field;

/** Shared steps of the tests: a fresh DeviceDB for each test's app, and stored keys. */
public class AppTestSupport {

    /** DeviceDB and the managers are app-wide singletons that outlive one test's app: drop them. */
    public static void resetSingletons() throws Exception {
        // Each entry is written as class:field. Each static field is set to null through
        // reflection, so the init calls below start from nothing instead of keeping instances
        // built for an earlier test's app.
        for (String name : new String[]{"com.elrivio.easyforall.Manager.DB.DeviceDB:deviceDB",
                "com.elrivio.easyforall.Manager.Lock.BluetoothLockManager:manager",
                "com.elrivio.easyforall.Manager.Guard.BluetoothGuardManager:manager"}) {
            String[] parts = name.split(":");
            Field field = Class.forName(parts[0]).getDeclaredField(parts[1]);
            field.setAccessible(true);
            field.set(null, null);
        }
        // This is the current test's application, stored by its own onCreate.
        EasyForAllApplication app = EasyForAllApplication.getInstance();
        DeviceDB.init(app);
        com.elrivio.easyforall.Manager.Lock.BluetoothLockManager.init(app);
        com.elrivio.easyforall.Manager.Guard.BluetoothGuardManager.init(app);
    }

    public static DeviceBean storeLock(String name, String mac, boolean encryption) {
        DeviceBean bean = new DeviceBean();
        // Type 1 marks a lock, which is found again by its MAC address.
        bean.setType(1);
        bean.setLockName(name);
        bean.setMacAddress(mac);
        bean.setEncryptionVersion(encryption);
        DeviceDB.getInstance().insert(bean);
        // Returns the row as read back, so the test sees what the database actually stored.
        return DeviceDB.getInstance().getDeviceByMacAddress(mac);
    }

    public static DeviceBean storeCard(String name, String cardId) {
        DeviceBean bean = new DeviceBean();
        // Type 2 marks a guard card, which is found again by its card id.
        bean.setType(2);
        bean.setLockName(name);
        bean.setMacAddress("");
        bean.setCardID(cardId);
        DeviceDB.getInstance().insert(bean);
        return DeviceDB.getInstance().getDeviceByCardID(cardId);
    }
}
