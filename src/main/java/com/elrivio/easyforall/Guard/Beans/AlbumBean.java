/*
 * Describes a folder of pictures by its path, its picture count and its first picture, and makes
 * that Parcelable so it can be passed in intents and bundles.
 */
package com.elrivio.easyforall.Guard.Beans;

import android.os.Parcel;
import android.os.Parcelable;

/** A picture folder: its path, how many pictures it holds and the first of them. */
public class AlbumBean implements Parcelable {
    private String path;
    private int count;
    private String firstPhotoPath;

    public AlbumBean() {
    }

    /**
     * Reads the fields in the exact order writeToParcel writes them: path, count, first photo
     * path. Changing one side without the other corrupts the bean.
     */
    protected AlbumBean(Parcel in) {
        path = in.readString();
        count = in.readInt();
        firstPhotoPath = in.readString();
    }

    /**
     * Parcel uses this static CREATOR to rebuild single beans and arrays of them.
     */
    public static final Creator<AlbumBean> CREATOR = new Creator<AlbumBean>() {
        @Override
        public AlbumBean createFromParcel(Parcel in) {
            return new AlbumBean(in);
        }

        @Override
        public AlbumBean[] newArray(int size) {
            return new AlbumBean[size];
        }
    };

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(path);
        dest.writeInt(count);
        dest.writeString(firstPhotoPath);
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so this returns 0.
        return 0;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public String getFirstPhotoPath() {
        return firstPhotoPath;
    }

    public void setFirstPhotoPath(String firstPhotoPath) {
        this.firstPhotoPath = firstPhotoPath;
    }
}
