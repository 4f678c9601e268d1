/*
 * Carries one quick reply, an int slot and a string, across processes. Reading and writing keep
 * the same order, and CREATOR rebuilds items for SmsRspInfo's list.
 */
package com.meltelio.sdk.ble.keepfit.aidl;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One SMS quick reply: its slot and text.
 */
public class SmsRspInfoItem implements Parcelable {

    private int smsRspId;
    private String content;

    /**
     * The order must match writeToParcel, int first and then the string; a string written as null
     * reads back as null.
     */
    protected SmsRspInfoItem(Parcel in) {
        smsRspId = in.readInt();
        content = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(smsRspId);
        dest.writeString(content);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<SmsRspInfoItem> CREATOR = new Creator<SmsRspInfoItem>() {
        @Override
        public SmsRspInfoItem createFromParcel(Parcel in) {
        return new SmsRspInfoItem(in);
        }

        @Override
        public SmsRspInfoItem[] newArray(int size) {
        return new SmsRspInfoItem[size];
        }
    };

    public int getSmsRspId() {
        return smsRspId;
    }

    public String getContent() {
        return content;
    }
}
