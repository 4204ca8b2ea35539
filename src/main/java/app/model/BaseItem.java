/*
 * A Parcelable base record holding a name, a tag and an extras Bundle. Subclasses extend the
 * parcel layout by calling the superclass first on both read and write. Equality falls back to
 * matching non-null keys from getKey.
 */
package app.model;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

public class BaseItem implements Parcelable {

	/** 数据名称 */
	public String name;
	public String tag;
	protected Bundle extras = new Bundle();

	/**
	 * Reads in the same order writeToParcel writes: name, tag, then the Bundle loaded with this
	 * class's loader.
	 */
	public BaseItem(Parcel in) {
		name = in.readString();
		tag = in.readString();
		extras = in.readBundle(getClass().getClassLoader());
	}

	public BaseItem() {
	}

	/**
	 * 获取名称
	 * 
	 * @return 名称
	 */
	public String getName() {
		return name;
	}

	/**
	 * 获取数据的key标识
	 */
	public String getKey() {
		// With a null key, base items match in equals only by identity.
		return null;
	}

	public int describeContents() {
		return 0;
	}

	@Override
	public boolean equals(Object o) {
		boolean result = super.equals(o);
		// Object identity is checked first, and keys are compared only when it fails. A null key
		// on the other item never matches, while two Stations with code "A" compare equal.
		if (result == false && o instanceof BaseItem) {
			BaseItem other = (BaseItem) o;
			// 通过key判断是否相同
			String otherKey = other.getKey();
			if (otherKey != null && otherKey.equals(getKey())) {
				return true;
			}
		}
		return result;
	}

	@Override
	public String toString() {
		return getName();
	}

	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(name);
		dest.writeString(tag);
		dest.writeBundle(extras);
	}

	public static final Parcelable.Creator<BaseItem> CREATOR = new Parcelable.Creator<BaseItem>() {

		@Override
		public BaseItem createFromParcel(Parcel source) {
			return new BaseItem(source);
		}

		@Override
		public BaseItem[] newArray(int size) {
			return new BaseItem[size];
		}
	};

}
