/*
 * A Station with an extra selected flag, parcelled after all Station fields. Its key is the
 * composite code_kind_version string from buildKey rather than the bare code.
 */
package app.model;

import android.os.Parcel;
import android.os.Parcelable;

public class ExtendedStation extends Station {

	/**
	 * Items built with the no-arg constructor start selected.
	 */
	protected boolean selected = true;

	public static final Parcelable.Creator<ExtendedStation> CREATOR = new Parcelable.Creator<ExtendedStation>() {

		@Override
		public ExtendedStation createFromParcel(Parcel source) {
			return new ExtendedStation(source);
		}

		@Override
		public ExtendedStation[] newArray(int size) {
			return new ExtendedStation[size];
		}
	};

	@Override
	public String getKey() {
		return buildKey();
	}

	protected ExtendedStation(Parcel in) {
		super(in);
		// The flag is read last because writeToParcel appends it after every Station field; 1
		// means true.
		selected = in.readInt() == 1;

	}

	public void writeToParcel(Parcel dest, int flags) {
		super.writeToParcel(dest, flags);
		dest.writeInt(selected ? 1 : 0);

	}

	public ExtendedStation() {
	}

}
