/*
 * Carries one e-card's int slot and two strings between processes. The Parcel constructor and
 * writeToParcel handle them in the same order, and CREATOR rebuilds items for ECardInfo's typed
 * list.
 */
package com.meltelio.sdk.ble.keepfit.aidl;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One e-card: its slot, name and content.
 */
public class ECardInfoItem implements Parcelable {

    private int ecardId;
    private String name;
    private String content;

    /**
     * name and content are both strings, so reading them in the other order would swap them
     * without any error.
     */
    protected ECardInfoItem(Parcel in) {
        ecardId = in.readInt();
        name = in.readString();
        content = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(ecardId);
        dest.writeString(name);
        dest.writeString(content);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<ECardInfoItem> CREATOR = new Creator<ECardInfoItem>() {
        @Override
        public ECardInfoItem createFromParcel(Parcel in) {
        return new ECardInfoItem(in);
        }

        @Override
        public ECardInfoItem[] newArray(int size) {
        return new ECardInfoItem[size];
        }
    };

    public int getEcardId() {
        return ecardId;
    }

    public String getName() {
        return name;
    }

    public String getContent() {
        return content;
    }
}
