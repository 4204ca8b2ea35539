/*
 * Holds one GPS position record and lets Android pass it between components as a Parcelable.
 * writeToParcel and the Parcel constructor must handle the same fields in the same order, or every
 * later value is read into the wrong field. ResIdx and User_Index are never parcelled, so a copy
 * rebuilt from a parcel has them as zero.
 */
package com.melraro.android.library;

import android.os.Parcel;
import android.os.Parcelable;

public class GPSDataInfo implements Parcelable {	
	
	public String PUID;
	public String Name;
	public double Latitude;
	public double Longitude;
	public double Bearing;
	public double Speed;
	public int Altitude;
	public int State;
	public int MaxSpeed;
	public int MinSpeed;
	public int ResIdx;
	public long UTC;
	public int User_Index;
	
	public GPSDataInfo(){
		// A null parcel skips every read, so strings stay null and numbers stay zero.
		this(null);
	}
	
	public GPSDataInfo(Parcel in) {
		if (in != null) {
			PUID = in.readString();
			Name = in.readString();
			Latitude = in.readDouble();
			Longitude = in.readDouble();
			Bearing = in.readDouble();
			Speed = in.readDouble();
			Altitude = in.readInt();
			State = in.readInt();
			MaxSpeed = in.readInt();
			MinSpeed = in.readInt();
			UTC = in.readLong();
		}
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(PUID);
		dest.writeString(Name);
		dest.writeDouble(Latitude);
		dest.writeDouble(Longitude);
		dest.writeDouble(Bearing);
		dest.writeDouble(Speed);
		dest.writeInt(Altitude);
		dest.writeInt(State);
		dest.writeInt(MaxSpeed);
		dest.writeInt(MinSpeed);
		dest.writeLong(UTC);
	}

	public static final Creator<GPSDataInfo> CREATOR = new Creator<GPSDataInfo>() {
		@Override			
		public GPSDataInfo createFromParcel(Parcel in) {
			return new GPSDataInfo(in);
		}

		@Override
		public GPSDataInfo[] newArray(int size) {
			return new GPSDataInfo[size];
		}
	};

	@Override
	public String toString() {
		// Returns only Name, which is null when it was never set.
		return Name;
	}

}
