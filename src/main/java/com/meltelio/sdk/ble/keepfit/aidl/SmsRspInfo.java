/*
 * Wraps the list of SMS quick replies as one Parcelable. It is written as a typed list and read
 * back through SmsRspInfoItem.CREATOR, with a getter as its only access.
 */
package com.meltelio.sdk.ble.keepfit.aidl;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

/**
 * The SMS quick replies that the service sends to the band (0x4D).
 */
public class SmsRspInfo implements Parcelable {

    private List<SmsRspInfoItem> items;

    /**
     * Instances come only from a parcel, since this protected constructor is the only one; a null
     * list reads back as null.
     */
    protected SmsRspInfo(Parcel in) {
        items = in.createTypedArrayList(SmsRspInfoItem.CREATOR);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeTypedList(items);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<SmsRspInfo> CREATOR = new Creator<SmsRspInfo>() {
        @Override
        public SmsRspInfo createFromParcel(Parcel in) {
        return new SmsRspInfo(in);
        }

        @Override
        public SmsRspInfo[] newArray(int size) {
        return new SmsRspInfo[size];
        }
    };

    public List<SmsRspInfoItem> getItems() {
        return items;
    }
}
