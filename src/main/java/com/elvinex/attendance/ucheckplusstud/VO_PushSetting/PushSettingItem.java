/*
 * Base notification-setting row whose only state is the row-kind type, flattened as a single int
 * through a Parcel. PushSettingSwitchItem builds on it and writes this int first, followed by its
 * own strings.
 */
package com.elvinex.attendance.ucheckplusstud.VO_PushSetting;

import android.os.Parcel;
import android.os.Parcelable;

public class PushSettingItem implements Parcelable {
    public int type = -1;   // 0(학습Item), 1(공지Item 만들기), 2(그 외 알림 Item 만들기)

    public PushSettingItem() {}
    /**
     * Delegates to readFromParcel. PushSettingSwitchItem does not pass through here; its Parcel
     * constructor calls its own override instead.
     */
    public PushSettingItem (Parcel parcel) {
        readFromParcel(parcel);
    }

    public static final Creator CREATOR = new Creator() {
        @Override
        public PushSettingItem createFromParcel(Parcel parcel) {
            return new PushSettingItem(parcel);
        }

        @Override
        public PushSettingItem[] newArray(int i) {
            return new PushSettingItem[i];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeInt(type);
    }

    public void readFromParcel(Parcel parcel) {
        type = parcel.readInt();
    }
}
