/*
 * Maps an integer device type to the singleton manager for that kind of device, and returns null
 * for any type other than the two constants.
 */
package com.elrivio.easyforall.Manager;

import com.elrivio.easyforall.Manager.Guard.BluetoothGuardManager;
import com.elrivio.easyforall.Manager.Interfaces.BaseManagerFactory;
import com.elrivio.easyforall.Manager.Interfaces.IBluetoothManager;
import com.elrivio.easyforall.Manager.Lock.BluetoothLockManager;

public class BluetoothManagerFactory extends BaseManagerFactory {
    public static final int TYPE_LOCK = 1;
    public static final int TYPE_GUARD = 2;

    @Override
    public IBluetoothManager getManager(int type) {
        switch (type) {
            case TYPE_LOCK:
                return BluetoothLockManager.getInstance();
            case TYPE_GUARD:
                return BluetoothGuardManager.getInstance();
            default:
                // Callers must check for null, because a type such as 0 or 3 gets no manager.
                return null;
        }
    }
}
