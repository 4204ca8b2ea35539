/*
 * A Parcelable station record that extends BaseItem with identity fields (code, kind, version),
 * flags, address text, coordinates, contact details and three ranking levels. Its equals key is
 * the code alone, while buildKey joins code, kind and version for subclasses that need a finer
 * key. The parcel constructor and writeToParcel must list the fields in the same order, after
 * BaseItem's own fields, so a new field has to be added at the same position in both.
 */
package app.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 商户数据
 * 
 */
public class Station extends BaseItem {

	protected String code = "";
	protected String kind = "ST";
	protected int version = 0;
	protected boolean enabled = true;
	protected boolean visible = true;
	protected String title;
	protected String subtitle;
	protected String address;
	protected String city;
	protected String region;
	protected String country;
	protected double latitude = 0d;
	protected double longitude = 0d;
	protected String phone;
	protected String website;
	protected int priority = 1; // 优先级
	protected int grade = 1; // 规模档次
	protected int tier = 1; // 价位档次

	@Override
	public String getKey() {
		return code;
	}

	public final String buildKey() {
		// Example: code "S01", kind "ST" and version 2 give "S01_ST_2", and a null code prints as
		// "null". Because the method is final, subclasses reuse this exact format.
		return String.format("%s_%s_%d", code, kind, version);
	}

	protected Station(Parcel in) {
		super(in);
		code = in.readString();
		kind = in.readString();
		version = in.readInt();
		// Booleans travel as ints: 1 reads as true and any other value reads as false.
		enabled = in.readInt() == 1;
		visible = in.readInt() == 1;

		title = in.readString();
		subtitle = in.readString();
		address = in.readString();
		city = in.readString();
		region = in.readString();
		country = in.readString();

		// Coordinates default to 0 when never set, and they are written and read as raw doubles.
		latitude = in.readDouble();
		longitude = in.readDouble();
		phone = in.readString();
		website = in.readString();

		priority = in.readInt();
		grade = in.readInt();
		tier = in.readInt();

	}

	public Station() {
	}

	/**
	 * 获取商户代码
	 * 
	 * @return 商户代码
	 */
	public String getCode() {
		return code;
	}

	public int getVersion() {
		return version;
	}

	public void writeToParcel(Parcel dest, int flags) {
		// Superclass fields go first so that the parcel constructor, which calls super(in) before
		// anything else, finds them at the same positions.
		super.writeToParcel(dest, flags);
		dest.writeString(code);
		dest.writeString(kind);
		dest.writeInt(version);
		dest.writeInt(enabled ? 1 : 0);
		dest.writeInt(visible ? 1 : 0);

		dest.writeString(title);
		dest.writeString(subtitle);
		dest.writeString(address);
		dest.writeString(city);
		dest.writeString(region);
		dest.writeString(country);

		dest.writeDouble(latitude);
		dest.writeDouble(longitude);
		dest.writeString(phone);
		dest.writeString(website);

		dest.writeInt(priority);
		dest.writeInt(grade);
		dest.writeInt(tier);

	}

	public final static Parcelable.Creator<Station> CREATOR = new Parcelable.Creator<Station>() {

		@Override
		public Station createFromParcel(Parcel source) {
			return new Station(source);
		}

		@Override
		public Station[] newArray(int size) {
			return new Station[size];
		}
	};

}
