/*
 * Wraps the contact list in one Parcelable so it crosses a Binder call in one piece. The list is
 * written as a typed list and read back through ContactInfoItem.CREATOR, and only a getter exposes
 * it.
 */
package com.meltelio.sdk.ble.keepfit.aidl;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

/**
 * The contacts that the service sends to the band (0x47).
 */
public class ContactInfo implements Parcelable {

    private List<ContactInfoItem> itemsContact;

    /**
     * The sole constructor is protected and reads a parcel; a list written as null comes back
     * null.
     */
    protected ContactInfo(Parcel in) {
        itemsContact = in.createTypedArrayList(ContactInfoItem.CREATOR);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeTypedList(itemsContact);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<ContactInfo> CREATOR = new Creator<ContactInfo>() {
        @Override
        public ContactInfo createFromParcel(Parcel in) {
        return new ContactInfo(in);
        }

        @Override
        public ContactInfo[] newArray(int size) {
        return new ContactInfo[size];
        }
    };

    public List<ContactInfoItem> getItemsContact() {
        return itemsContact;
    }
}
