/*
 * Carries one weather record of ten int values between processes. The Parcel constructor and
 * writeToParcel must list them in the same order, and CREATOR rebuilds records for
 * BleClientOption's weather list. Instances come only from parcels, since the sole constructor is
 * protected.
 */
package com.meltelio.sdk.ble.keepfit.aidl;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One day of weather that the service sends to the band (0x22).
 */
public class Weather implements Parcelable {

    /**
     * Stored as a 32-bit int, which tops out at 2147483647. Epoch seconds fit that range until
     * 2038, while millisecond values would not fit at all.
     */
    private int timestamp;
    private int daytimeWeather;
    private int eveningweather;
    private int lowestT;
    private int hightestT;
    private int airQuality;
    private int PM25;
    private int UV;
    private int AQI;
    private int curT;

    /**
     * Ten ints are read in the order writeToParcel writes them. Because all have the same type,
     * reordering one side would swap values without any error, for example lowestT and hightestT.
     */
    protected Weather(Parcel in) {
        timestamp = in.readInt();
        daytimeWeather = in.readInt();
        eveningweather = in.readInt();
        lowestT = in.readInt();
        hightestT = in.readInt();
        airQuality = in.readInt();
        PM25 = in.readInt();
        UV = in.readInt();
        AQI = in.readInt();
        curT = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(timestamp);
        dest.writeInt(daytimeWeather);
        dest.writeInt(eveningweather);
        dest.writeInt(lowestT);
        dest.writeInt(hightestT);
        dest.writeInt(airQuality);
        dest.writeInt(PM25);
        dest.writeInt(UV);
        dest.writeInt(AQI);
        dest.writeInt(curT);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<Weather> CREATOR = new Creator<Weather>() {
        @Override
        public Weather createFromParcel(Parcel in) {
        return new Weather(in);
        }

        @Override
        public Weather[] newArray(int size) {
        return new Weather[size];
        }
    };

    public int getTimestamp() {
        return timestamp;
    }

    public int getDaytimeWeather() {
        return daytimeWeather;
    }

    public int getEveningweather() {
        return eveningweather;
    }

    public int getLowestT() {
        return lowestT;
    }

    public int getHightestT() {
        return hightestT;
    }

    public int getAirQuality() {
        return airQuality;
    }

    public int getPM25() {
        return PM25;
    }

    public int getUV() {
        return UV;
    }

    public int getAQI() {
        return AQI;
    }

    public int getCurT() {
        return curT;
    }
}
