/*
 * Holds one key's settings (type, name, lock MAC address, flags, date, battery level, card id,
 * sort order) and makes it Parcelable so it can pass between Android components. The parcel
 * constructor and writeToParcel read and write the same nine fields in the same order, and CREATOR
 * rebuilds instances from that stream.
 */
package com.elrivio.easyforall.Main.Beans;

import android.os.Parcel;
import android.os.Parcelable;

public class KeyBean implements Parcelable{
    private int type;                    //密码类型 1.永久密码
    private String name;                //密码命名
    private boolean isEncryption;       //是否加密锁
    private String macAddress;          //锁蓝牙MAC地址
    private boolean isDefaultKey;       //是否是默认 钥匙
    private String date;
    private float batterPercent;
    private String cardId;
    private int sortIndex;



    /**
     * Type value for a permanent key, matching the "1" in the type field's comment.
     */
    public final static int PERMANENT =1;
    public KeyBean(){}
    /**
     * Reads fields in exactly the order writeToParcel writes them. Adding or reordering a field
     * means changing both methods, or later values are read from the wrong offsets.
     */
    protected KeyBean(Parcel in){
        type = in.readInt();
        name = in.readString();
        isEncryption = in.readByte()!=0;            //if isEncryption ==true byte==1
        macAddress = in.readString();
        // Decoded the same way as isEncryption: any nonzero byte means true.
        isDefaultKey = in.readByte()!=0;
        date = in.readString();
        batterPercent = in.readFloat();
        cardId = in.readString();
        sortIndex = in.readInt();

    }

    @Override
    public int describeContents() {
        // Returns 0 because no special objects, such as file descriptors, are written to the
        // parcel.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(type);
        dest.writeString(name);
        dest.writeByte((byte) (isEncryption ?1:0));     //if isEncryption ==true,byte ==1
        dest.writeString(macAddress);
        // Booleans are written as one byte each, 1 or 0, since the constructor reads them back
        // with readByte.
        dest.writeByte((byte) (isDefaultKey?1:0));
        dest.writeString(date);
        dest.writeFloat(batterPercent);
        dest.writeString(cardId);
        dest.writeInt(sortIndex);

    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public float getBatterPercent() {
        return batterPercent;
    }

    public void setBatterPercent(float batterPercent) {
        this.batterPercent = batterPercent;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getCardId() {
        return cardId;
    }

    public void setCardId(String cardId) {
        this.cardId = cardId;
    }

    public boolean isEncryption() {
        return isEncryption;
    }

    public void setEncryption(boolean encryption) {
        isEncryption = encryption;
    }

    public String getMacAddress() {
        return macAddress;
    }

    public void setMacAddress(String macAddress) {
        this.macAddress = macAddress;
    }

    public boolean isDefaultKey() {
        return isDefaultKey;
    }

    public void setDefaultKey(boolean defaultKey) {
        isDefaultKey = defaultKey;
    }

    public int getSortIndex() {
        return sortIndex;
    }

    public void setSortIndex(int sortIndex) {
        this.sortIndex = sortIndex;
    }


    /**
     * Android looks up this public static CREATOR field to rebuild a KeyBean from a Parcel and to
     * size arrays of them.
     */
    public static final Creator<KeyBean> CREATOR = new Creator<KeyBean>() {
        @Override
        public KeyBean createFromParcel(Parcel in) {
            return new KeyBean(in);
        }

        @Override
        public KeyBean[] newArray(int size) {
            return new KeyBean[size];
        }
    };
}
