/*
 * Callbacks that report a page's selection state and decide whether a message may be shown.
 */
package com.elrivio.easyforall.Main.Interfaces;

public interface OnPageSelectedListener {
    void onPageSelected(boolean selected);
    boolean canShowMessage(String identification, int type);
}
