/*
 * Carries one contact's int slot, phone number and name between processes. The Parcel constructor
 * and writeToParcel handle the int and the two strings in the same order, and CREATOR rebuilds
 * items for ContactInfo's typed list.
 */
package com.meltelio.sdk.ble.keepfit.aidl;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One contact: its slot, phone number and name.
 */
public class ContactInfoItem implements Parcelable {

    private int contactId;
    private String phoneNum;
    private String contactName;

    /**
     * Reads in write order. Both strings are read the same way, so swapping phoneNum and
     * contactName here would silently swap the two values.
     */
    protected ContactInfoItem(Parcel in) {
        contactId = in.readInt();
        phoneNum = in.readString();
        contactName = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(contactId);
        dest.writeString(phoneNum);
        dest.writeString(contactName);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<ContactInfoItem> CREATOR = new Creator<ContactInfoItem>() {
        @Override
        public ContactInfoItem createFromParcel(Parcel in) {
        return new ContactInfoItem(in);
        }

        @Override
        public ContactInfoItem[] newArray(int size) {
        return new ContactInfoItem[size];
        }
    };

    public int getContactId() {
        return contactId;
    }

    public String getPhoneNum() {
        return phoneNum;
    }

    public String getContactName() {
        return contactName;
    }
}
