/*
 * Wraps the e-card list as one Parcelable. The list goes out with writeTypedList and comes back
 * through ECardInfoItem.CREATOR, and only a getter reads it.
 */
package com.meltelio.sdk.ble.keepfit.aidl;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

/**
 * The e-cards that the service sends to the band (0x4C).
 */
public class ECardInfo implements Parcelable {

    private List<ECardInfoItem> itemsECard;

    /**
     * The only constructor reads a parcel, so instances come from unmarshalling; a list written as
     * null comes back null.
     */
    protected ECardInfo(Parcel in) {
        itemsECard = in.createTypedArrayList(ECardInfoItem.CREATOR);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeTypedList(itemsECard);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<ECardInfo> CREATOR = new Creator<ECardInfo>() {
        @Override
        public ECardInfo createFromParcel(Parcel in) {
        return new ECardInfo(in);
        }

        @Override
        public ECardInfo[] newArray(int size) {
        return new ECardInfo[size];
        }
    };

    public List<ECardInfoItem> getItemsECard() {
        return itemsECard;
    }
}
