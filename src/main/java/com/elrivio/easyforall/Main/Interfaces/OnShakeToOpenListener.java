/*
 * Callbacks for a shake-to-open gesture, with a check on whether opening is allowed.
 */
package com.elrivio.easyforall.Main.Interfaces;

public interface OnShakeToOpenListener {
    void onShakeToOpen();
    boolean isCanOpen();
}
