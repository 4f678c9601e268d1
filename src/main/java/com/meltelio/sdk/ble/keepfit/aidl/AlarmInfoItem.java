/*
 * Carries one alarm across a Binder call as a Parcelable. The Parcel constructor and writeToParcel
 * handle the same thirteen fields in the same order, and CREATOR rebuilds instances on the
 * receiving side. Only getters are exposed, so the values stay as they were read from the parcel.
 */
package com.meltelio.sdk.ble.keepfit.aidl;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One alarm that the service sends to the band (0x0D, then its name in 0x1C frames).
 */
public class AlarmInfoItem implements Parcelable {

    private int alarm_id;
    private int enableType;
    private int hour;
    private int minute;
    /**
     * The seven per-day values are plain ints, carried through unchanged with no check on their
     * range.
     */
    private int enableSunday;
    private int enableMonday;
    private int enableTuesday;
    private int enableWednesday;
    private int enableThursday;
    private int enableFriday;
    private int enableSaturday;
    private boolean single;
    private String content;

    /**
     * Reads fields in exactly the order writeToParcel writes them. A Parcel holds no field names,
     * so adding or moving a field on one side only would shift every later value.
     */
    protected AlarmInfoItem(Parcel in) {
        alarm_id = in.readInt();
        enableType = in.readInt();
        hour = in.readInt();
        minute = in.readInt();
        enableSunday = in.readInt();
        enableMonday = in.readInt();
        enableTuesday = in.readInt();
        enableWednesday = in.readInt();
        enableThursday = in.readInt();
        enableFriday = in.readInt();
        enableSaturday = in.readInt();
        // The boolean travels as one byte: any non-zero byte reads as true, which matches the 1 or
        // 0 written by writeToParcel.
        single = in.readByte() != 0;
        content = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(alarm_id);
        dest.writeInt(enableType);
        dest.writeInt(hour);
        dest.writeInt(minute);
        dest.writeInt(enableSunday);
        dest.writeInt(enableMonday);
        dest.writeInt(enableTuesday);
        dest.writeInt(enableWednesday);
        dest.writeInt(enableThursday);
        dest.writeInt(enableFriday);
        dest.writeInt(enableSaturday);
        dest.writeByte((byte) (single ? 1 : 0));
        dest.writeString(content);
    }

    @Override
    public int describeContents() {
        // No file descriptors are carried, so the content flags are 0.
        return 0;
    }

    /**
     * The field must be public, static and named CREATOR, because Parcel looks it up by that name
     * when unmarshalling, as BleClientOption's createTypedArrayList does.
     */
    public static final Creator<AlarmInfoItem> CREATOR = new Creator<AlarmInfoItem>() {
        @Override
        public AlarmInfoItem createFromParcel(Parcel in) {
        return new AlarmInfoItem(in);
        }

        @Override
        public AlarmInfoItem[] newArray(int size) {
        return new AlarmInfoItem[size];
        }
    };

    public int getAlarm_id() {
        return alarm_id;
    }

    public int getEnableType() {
        return enableType;
    }

    public int getHour() {
        return hour;
    }

    public int getMinute() {
        return minute;
    }

    public int getEnableSunday() {
        return enableSunday;
    }

    public int getEnableMonday() {
        return enableMonday;
    }

    public int getEnableTuesday() {
        return enableTuesday;
    }

    public int getEnableWednesday() {
        return enableWednesday;
    }

    public int getEnableThursday() {
        return enableThursday;
    }

    public int getEnableFriday() {
        return enableFriday;
    }

    public int getEnableSaturday() {
        return enableSaturday;
    }

    public boolean isSingle() {
        return single;
    }

    public String getContent() {
        return content;
    }
}
