/*
 * Lists the Bluetooth operations a manager offers: adapter check, scanning by name, connecting and
 * disconnecting, and sending a BaseCommand.
 */
package com.elrivio.easyforall.Manager.Interfaces;

public interface IBluetoothManager {
    void connect();

    void connect(BaseCommand command);

    void disconnect(BaseCommand command);

    void disconnectAll();

    boolean isBleEnable();

    void startScan(String defaultName);

    void stopScan();

    void sendCommand(BaseCommand command);
}
