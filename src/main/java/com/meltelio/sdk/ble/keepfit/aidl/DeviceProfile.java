/*
 * Holds five on/off flags plus a start and an end time, each kept as separate hour and minute
 * ints, and carries them across process boundaries as a Parcelable. Values are set through the
 * field-wise constructor or the setters. writeToParcel flattens them, and CREATOR rebuilds them
 * through the Parcel constructor, so those two must handle the same fields in the same order.
 */
package com.meltelio.sdk.ble.keepfit.aidl;

import android.os.Parcel;
import android.os.Parcelable;

public class DeviceProfile implements Parcelable {

    /**
     * Every field starts as false or 0, so the no-argument constructor gives an object with all
     * flags off and both times at zero.
     */
    private boolean enableLight = false;

    private boolean enableVibrate = false;

    private boolean enableQuite = false;

    /**
     * The hour and minute values are plain ints with no range check; the constructor and setters
     * store whatever they are given.
     */
    private int quiteStartHour = 0;

    private int quiteEndHour = 0;

    private int quiteStartMin = 0;

    private int quiteEndMin = 0;

    private boolean enableCalling = false;

    private boolean enableShortVideo = false;

    public DeviceProfile(){

    }

    /**
     * Parameters come in the order start hour, end hour, start minute, end minute. The parcel
     * order differs, so callers must pass values by position carefully.
     */
    public DeviceProfile(boolean enableLight, boolean enableVibrate, boolean enableQuite, int quiteStartHour, int quiteEndHour, int quiteStartMin, int quiteEndMin, boolean enableCalling, boolean enableShortVideo) {
        this.enableLight = enableLight;
        this.enableVibrate = enableVibrate;
        this.enableQuite = enableQuite;
        this.quiteStartHour = quiteStartHour;
        this.quiteEndHour = quiteEndHour;
        this.quiteStartMin = quiteStartMin;
        this.quiteEndMin = quiteEndMin;
        this.enableCalling = enableCalling;
        this.enableShortVideo = enableShortVideo;
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them: three flag bytes, start hour,
     * start minute, end hour, end minute, then two flag bytes. Any nonzero byte becomes true.
     */
    public DeviceProfile(Parcel in){
        enableLight = in.readByte() != 0;

        enableVibrate = in.readByte() != 0;

        enableQuite = in.readByte() != 0;

        quiteStartHour = in.readInt();
        quiteStartMin = in.readInt();

        quiteEndHour = in.readInt();
        quiteEndMin = in.readInt();

        enableCalling = in.readByte() != 0;

        enableShortVideo = in.readByte() != 0;
    }

    public boolean isEnableLight() {
        return enableLight;
    }

    public void setEnableLight(boolean enableLight) {
        this.enableLight = enableLight;
    }

    public boolean isEnableVibrate() {
        return enableVibrate;
    }

    public void setEnableVibrate(boolean enableVibrate) {
        this.enableVibrate = enableVibrate;
    }

    public boolean isEnableQuite() {
        return enableQuite;
    }

    public void setEnableQuite(boolean enableQuite) {
        this.enableQuite = enableQuite;
    }

    public int getQuiteStartHour() {
        return quiteStartHour;
    }

    public void setQuiteStartHour(int quiteStartHour) {
        this.quiteStartHour = quiteStartHour;
    }

    public int getQuiteEndHour() {
        return quiteEndHour;
    }

    public void setQuiteEndHour(int quiteEndHour) {
        this.quiteEndHour = quiteEndHour;
    }

    public int getQuiteStartMin() {
        return quiteStartMin;
    }

    public void setQuiteStartMin(int quiteStartMin) {
        this.quiteStartMin = quiteStartMin;
    }

    public int getQuiteEndMin() {
        return quiteEndMin;
    }

    public void setQuiteEndMin(int quiteEndMin) {
        this.quiteEndMin = quiteEndMin;
    }

    public boolean isEnableCalling() {
        return enableCalling;
    }

    public void setEnableCalling(boolean enableCalling) {
        this.enableCalling = enableCalling;
    }

    public boolean isEnableShortVideo() {
        return enableShortVideo;
    }

    public void setEnableShortVideo(boolean enableShortVideo) {
        this.enableShortVideo = enableShortVideo;
    }

    /**
     * Returns the same shared CREATOR instance; it does not build a new one.
     */
    public static Parcelable.Creator<DeviceProfile> getCreator() {
        return CREATOR;
    }

    /**
     * Parcelable lookup needs this public static field named CREATOR. It rebuilds objects through
     * the Parcel constructor, and newArray returns an array of nulls of the requested size.
     */
    public static final Creator<DeviceProfile> CREATOR = new Creator<DeviceProfile>() {
        @Override
        public DeviceProfile createFromParcel(Parcel parcel) {
            return new DeviceProfile(parcel);
        }

        @Override
        public DeviceProfile[] newArray(int i) {
            return new DeviceProfile[i];
        }
    };

    @Override
    public int describeContents() {
        // Zero means the parcel holds no special objects such as file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Each boolean is written as one byte, 1 or 0. The constructor reads it back as nonzero.
        dest.writeByte((byte) (enableLight?1:0));

        dest.writeByte((byte) (enableVibrate?1:0));

        dest.writeByte((byte) (enableQuite?1:0));

        // For each period the hour is written before the minute, and the start period before the
        // end period.
        dest.writeInt(quiteStartHour);
        dest.writeInt(quiteStartMin);

        dest.writeInt(quiteEndHour);
        dest.writeInt(quiteEndMin);

        dest.writeByte((byte) (enableCalling ?1:0));

        dest.writeByte((byte) (enableShortVideo ?1:0));
    }
}
