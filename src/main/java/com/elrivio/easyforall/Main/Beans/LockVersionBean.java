/*
 * Groups lock version fields as raw bytes: two-byte device type and OEM version arrays, plus
 * single-byte version, type, boot version and year, month and day fields.
 */
package com.elrivio.easyforall.Main.Beans;

public class LockVersionBean {
    private byte[] mDevTypes = new byte[2];
    private byte[] mOEMVer = new byte[2];
    private byte btSVer;
    private byte btMVer;
    private byte btEVer;
    private byte btlcType;
    private byte btBootVer;
    private byte btYear;
    private byte btMonth;
    private byte btDay;
}
