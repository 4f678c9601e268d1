/*
 * Holds seven int values of the user's profile and carries them across processes as a Parcelable.
 * A client fills them through the public constructor before wrapping the profile in
 * BleClientOption. The Parcel constructor and writeToParcel move all seven in the same order.
 */
package com.meltelio.sdk.ble.keepfit.aidl;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The user's body values and step goal that the service sends to the band (setOption, then setUserInfo).
 */
public class UserProfile implements Parcelable {

    private int stepGoal;
    private int height;
    private int weight;
    private int stride;
    private int unit;
    private int gender;
    private int age;

    /**
     * Values are stored as given, with no range checks, and the code fixes no units for height,
     * weight or stride.
     */
    public UserProfile(int stepGoal, int height, int weight, int stride, int unit, int gender, int age) {
        this.stepGoal = stepGoal;
        this.height = height;
        this.weight = weight;
        this.stride = stride;
        this.unit = unit;
        this.gender = gender;
        this.age = age;
    }

    /**
     * The field order must match writeToParcel. All seven are ints, so a mismatch would not fail;
     * it would hand one value to another field, say the height to the weight.
     */
    protected UserProfile(Parcel in) {
        stepGoal = in.readInt();
        height = in.readInt();
        weight = in.readInt();
        stride = in.readInt();
        unit = in.readInt();
        gender = in.readInt();
        age = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(stepGoal);
        dest.writeInt(height);
        dest.writeInt(weight);
        dest.writeInt(stride);
        dest.writeInt(unit);
        dest.writeInt(gender);
        dest.writeInt(age);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * readParcelable in BleClientOption relies on this field to rebuild the profile.
     */
    public static final Creator<UserProfile> CREATOR = new Creator<UserProfile>() {
        @Override
        public UserProfile createFromParcel(Parcel in) {
        return new UserProfile(in);
        }

        @Override
        public UserProfile[] newArray(int size) {
        return new UserProfile[size];
        }
    };

    public int getHeight() {
        return height;
    }

    public int getWeight() {
        return weight;
    }

    public int getStride() {
        return stride;
    }

    public int getUnit() {
        return unit;
    }

    public int getGender() {
        return gender;
    }

    public int getAge() {
        return age;
    }
}
