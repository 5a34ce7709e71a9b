/*
 * A switch row for the notification settings, holding a key, an on/off flag string, and title and
 * description text. Its Parcel form is the inherited type followed by the four strings in
 * declaration order. readFromParcel mirrors writeToParcel exactly.
 */
package com.elvinex.attendance.ucheckplusstud.VO_PushSetting;

import android.os.Parcel;
import android.os.Parcelable;

public class PushSettingSwitchItem extends PushSettingItem implements Parcelable {

    public PushSettingSwitchItem() {}
    /**
     * The implicit no-argument PushSettingItem constructor runs first, then the overriding
     * readFromParcel restores all five values.
     */
    public PushSettingSwitchItem (Parcel parcel) {
        readFromParcel(parcel);
    }

    public static final Creator CREATOR = new Creator() {
        @Override
        public PushSettingSwitchItem createFromParcel(Parcel parcel) {
            return new PushSettingSwitchItem(parcel);
        }

        @Override
        public PushSettingSwitchItem[] newArray(int i) {
            return new PushSettingSwitchItem[i];
        }
    };

    public String key;
    public String isYn;
    public String titleMsg;
    public String descriptionMsg;


    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        // type must stay first to match readFromParcel, because each read depends on the position
        // left by the one before it.
        parcel.writeInt(type);
        parcel.writeString(key);
        parcel.writeString(isYn);
        parcel.writeString(titleMsg);
        parcel.writeString(descriptionMsg);
    }

    @Override
    public void readFromParcel(Parcel parcel) {
        type = parcel.readInt();
        key = parcel.readString();
        isYn = parcel.readString();
        titleMsg = parcel.readString();
        descriptionMsg = parcel.readString();
    }

}
