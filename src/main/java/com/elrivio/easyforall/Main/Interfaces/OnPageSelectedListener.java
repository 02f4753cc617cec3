package com.elrivio.easyforall.Main.Interfaces;

public interface OnPageSelectedListener {
    void onPageSelected(boolean isWifi);
    boolean canShowMessage(String identification, int type);
}
