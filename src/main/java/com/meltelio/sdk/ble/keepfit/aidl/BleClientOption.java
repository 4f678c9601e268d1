/*
 * Bundles the user profile, device profile, alarm list and weather list into one Parcelable so a
 * client can pass them together. The two profiles go through writeParcelable, which also records
 * their class name, while the two lists are typed lists that carry only their elements. The Parcel
 * constructor must read the four parts in the order writeToParcel writes them.
 */
package com.meltelio.sdk.ble.keepfit.aidl;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

/**
 * The options a client hands to the service with setOption: user profile, device profile, alarms and weather.
 */
public class BleClientOption implements Parcelable {

    private UserProfile userProfile;
    private DeviceProfile deviceProfile;
    private List<AlarmInfoItem> itemsTimer;
    private List<Weather> weather;

    /**
     * This constructor sets no weather, so getWeather returns null here, and still null after a
     * round trip through a parcel.
     */
    public BleClientOption(UserProfile userProfile, DeviceProfile deviceProfile, List<AlarmInfoItem> itemsTimer) {
        this.userProfile = userProfile;
        this.deviceProfile = deviceProfile;
        this.itemsTimer = itemsTimer;
    }

    protected BleClientOption(Parcel in) {
        // readParcelable needs a class loader that can find the class whose name writeParcelable
        // stored.
        userProfile = in.readParcelable(UserProfile.class.getClassLoader());
        deviceProfile = in.readParcelable(DeviceProfile.class.getClassLoader());
        // Each typed list comes back as a new ArrayList built with the element's CREATOR; a null
        // list, written as length -1, reads back as null.
        itemsTimer = in.createTypedArrayList(AlarmInfoItem.CREATOR);
        weather = in.createTypedArrayList(Weather.CREATOR);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(userProfile, flags);
        dest.writeParcelable(deviceProfile, flags);
        dest.writeTypedList(itemsTimer);
        dest.writeTypedList(weather);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<BleClientOption> CREATOR = new Creator<BleClientOption>() {
        @Override
        public BleClientOption createFromParcel(Parcel in) {
        return new BleClientOption(in);
        }

        @Override
        public BleClientOption[] newArray(int size) {
        return new BleClientOption[size];
        }
    };

    public UserProfile getUserProfile() {
        return userProfile;
    }

    public DeviceProfile getDeviceProfile() {
        return deviceProfile;
    }

    public List<AlarmInfoItem> getItemsTimer() {
        return itemsTimer;
    }

    public List<Weather> getWeather() {
        return weather;
    }
}
