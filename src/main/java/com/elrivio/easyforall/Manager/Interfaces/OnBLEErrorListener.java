/*
 * Receives a Bluetooth error either as its broadcast intent or as its bare code.
 */
package com.elrivio.easyforall.Manager.Interfaces;

import android.content.Intent;

public interface OnBLEErrorListener {
    void onBLEError(Intent intent);

    void onBLEError(int error);
}
