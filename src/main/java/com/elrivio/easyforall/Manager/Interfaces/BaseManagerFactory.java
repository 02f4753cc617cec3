/*
 * Chooses the Bluetooth manager for a device type; EasyForAllApplication keeps one in its
 * managerFactory field.
 */
package com.elrivio.easyforall.Manager.Interfaces;

public abstract class BaseManagerFactory {
    public abstract IBluetoothManager getManager(int type);
}
