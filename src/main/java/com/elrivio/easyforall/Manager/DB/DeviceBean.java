/*
 * Carries one stored device's fields (row id, MAC address, name, type, index, flags, card ID, key
 * list and sort position), flattens them into a Parcel and rebuilds them from one. writeToParcel
 * and the Parcel constructor must handle the fields in exactly the same order and with the same
 * types, or values land in the wrong fields.
 */
package com.elrivio.easyforall.Manager.DB;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class DeviceBean implements Parcelable {
    private int _id;
    private String macAddress;
    private String lockName;
    private int type;
    private int index;
    private boolean isEncryptionVersion;
    /**
     * cardID and eKeys start non-null, so a new bean gives an empty string and an empty list,
     * while the other object fields start as null.
     */
    private String cardID = "";
    private ArrayList<String> eKeys = new ArrayList<>();
    private boolean isDefaultKey;
    private int sortIndex;

    public DeviceBean() {
    }

    /**
     * The read order here differs from the declaration order, since lockName comes after index,
     * and it must mirror writeToParcel step for step.
     */
    protected DeviceBean(Parcel in) {
        _id = in.readInt();
        macAddress = in.readString();
        type = in.readInt();
        index = in.readInt();
        lockName = in.readString();
        // Each boolean travels as one byte, 1 for true and 0 for false, and any nonzero byte reads
        // back as true.
        isEncryptionVersion = in.readByte() != 0;
        cardID = in.readString();
        isDefaultKey = in.readByte() != 0;
        // createStringArrayList replaces the initial empty list, so after unparceling eKeys is the
        // list built from the Parcel.
        eKeys = in.createStringArrayList();
        sortIndex = in.readInt();
    }

    public static final Creator<DeviceBean> CREATOR = new Creator<DeviceBean>() {
        @Override
        public DeviceBean createFromParcel(Parcel in) {
            return new DeviceBean(in);
        }

        @Override
        public DeviceBean[] newArray(int size) {
            return new DeviceBean[size];
        }
    };

    @Override
    public int describeContents() {
        // 0 means the flattened data holds no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(_id);
        dest.writeString(macAddress);
        dest.writeInt(type);
        dest.writeInt(index);
        dest.writeString(lockName);
        dest.writeByte((byte) (isEncryptionVersion ? 1 : 0));
        dest.writeString(cardID);
        dest.writeByte((byte) (isDefaultKey ? 1 : 0));
        dest.writeStringList(eKeys);
        dest.writeInt(sortIndex);
    }

    public String getLockName() {
        return lockName;
    }

    public void setLockName(String lockName) {
        this.lockName = lockName;
    }

    public String getMacAddress() {
        return macAddress;
    }

    public void setMacAddress(String macAddress) {
        this.macAddress = macAddress;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public boolean isEncryptionVersion() {
        return isEncryptionVersion;
    }

    public void setEncryptionVersion(boolean encryptionVersion) {
        isEncryptionVersion = encryptionVersion;
    }

    public String getCardID() {
        return cardID;
    }

    public void setCardID(String cardID) {
        this.cardID = cardID;
    }

    public boolean isDefaultKey() {
        return isDefaultKey;
    }

    public void setDefaultKey(boolean defaultKey) {
        isDefaultKey = defaultKey;
    }

    /**
     * Returns the live list, not a copy, so callers that add or remove keys change this bean.
     */
    public ArrayList<String> geteKeys() {
        return eKeys;
    }

    public void seteKeys(ArrayList<String> eKeys) {
        this.eKeys = eKeys;
    }

    public int get_id() {
        return _id;
    }

    public void set_id(int _id) {
        this._id = _id;
    }

    public int getSortIndex() {
        return sortIndex;
    }

    public void setSortIndex(int sortIndex) {
        this.sortIndex = sortIndex;
    }
}
