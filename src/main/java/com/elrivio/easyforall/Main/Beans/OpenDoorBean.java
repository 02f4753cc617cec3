/*
 * Groups door-opening fields as raw bytes: five 4-byte password slots, the btRst byte, a battery
 * state byte and a two-byte battery ADC value.
 */
package com.elrivio.easyforall.Main.Beans;

public class OpenDoorBean {
     byte[][] dwPswd;            // 32 bits of password int
     byte btRst;
     byte btBatState;            //  低电状态
     byte[] wBatADC;

    public OpenDoorBean() {
        dwPswd = new byte[5][4];
        wBatADC = new byte[2];
    }
}
