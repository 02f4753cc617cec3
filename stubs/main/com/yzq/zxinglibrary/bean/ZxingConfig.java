// Stand-in for the com.yzq.zxinglibrary QR scanner library (not served by any registry): scanner screen options, all on by default.
package com.yzq.zxinglibrary.bean;

import java.io.Serializable;

public class ZxingConfig implements Serializable {
    private static final long serialVersionUID = 1L;

    private boolean playBeep = true;
    private boolean shake = true;
    private boolean showbottomLayout = true;
    private boolean showFlashLight = true;
    private boolean showAlbum = true;

    public boolean isPlayBeep() {
        return playBeep;
    }

    public boolean isShake() {
        return shake;
    }

    public boolean isShowbottomLayout() {
        return showbottomLayout;
    }

    public boolean isShowFlashLight() {
        return showFlashLight;
    }

    public boolean isShowAlbum() {
        return showAlbum;
    }
}
