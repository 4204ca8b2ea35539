/*
 * Parcelable holder for a time in epoch seconds that prints as a two-digit year-month-day date. It
 * is written to and read from a Parcel as a single long, in the same order.
 */
package com.melraro.va.app;

import android.os.Parcel;
import android.os.Parcelable;

import java.text.SimpleDateFormat;
import java.util.Calendar;

public class RecordDate implements Parcelable {
    public static final Creator<RecordDate> CREATOR = new Creator<RecordDate>() {
        public RecordDate createFromParcel(Parcel parcel) {
            return new RecordDate(parcel);
        }

        public RecordDate[] newArray(int size) {
            return new RecordDate[size];
        }
    };
    /**
     * Shared by all instances; every toString call resets its time.
     */
    private static final Calendar calendar = Calendar.getInstance();
    private static final SimpleDateFormat dateFormat = new SimpleDateFormat("yy-MM-dd");
    public long epochSeconds;

    public RecordDate(long seconds) {
        this.epochSeconds = seconds;
    }

    protected RecordDate(Parcel parcel) {
        this.epochSeconds = parcel.readLong();
    }

    public int describeContents() {
        return 0;
    }

    public String toString() {
        // Seconds are scaled by 1000 because Calendar takes milliseconds. The date follows the
        // device's default time zone.
        calendar.setTimeInMillis(this.epochSeconds * 1000);
        return dateFormat.format(calendar.getTime());
    }

    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeLong(this.epochSeconds);
    }
}
