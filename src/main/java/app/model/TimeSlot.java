/*
 * A Parcelable time slot holding a label and descriptive text, start and end times, tags, display
 * order, a use limit, routing fields (host, path, query), a status and a private Bundle. The
 * parcel constructor and writeToParcel walk the same fixed field sequence, which differs from the
 * declaration order. Any new field must be inserted at the same position in both. toString renders
 * the start and end times as month-day clock times and treats them as seconds.
 */
package app.model;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class TimeSlot implements Parcelable {

	public String label;
	public String description;
	public boolean active;
	public long createdAt;
	/**
	 * toString multiplies startTime and endTime by 1000, so both are read as seconds since the
	 * epoch.
	 */
	public long startTime;
	public long endTime;
	public List<String> tags = new ArrayList<String>();
	public int position = 0;// 显示顺序
	public int limit = 0;// 最大可使用次数
	public boolean allDay;
	/** 归属 */
	public String owner;
	public String source;
	/** 推送内容的分类 */
	public int category;
	/** 可点击的链接 */
	public String host;
	/** 路径 */
	public String path;
	/** 查询参数 */
	public String query;
	public String message;
	public int status;
	/** 该时段最后一次更新时间 */
	public long updatedAt = -1;
	private Bundle bundle;

	public TimeSlot() {
		// Only this constructor creates the Bundle; the parcel path keeps whatever readBundle
		// returns.
		bundle = new Bundle();
	}

	/**
	 * Read order must match writeToParcel field for field.
	 */
	protected TimeSlot(Parcel in) {
		label = in.readString();
		description = in.readString();
		active = in.readInt() == 1;
		createdAt = in.readLong();
		startTime = in.readLong();
		endTime = in.readLong();
		// The list read from the parcel replaces the initial empty list instead of being added to
		// it.
		tags = in.readArrayList(String.class.getClassLoader());
		position = in.readInt();
		limit = in.readInt();
		owner = in.readString();
		source = in.readString();
		category = in.readInt();
		host = in.readString();
		path = in.readString();
		query = in.readString();
		// status comes before message here, matching the write order rather than the declaration
		// order.
		status = in.readInt();
		message = in.readString();
		updatedAt = in.readLong();
		bundle = in.readBundle();
		// allDay is last in the stream even though it is declared among the earlier fields.
		allDay = in.readInt() == 1;
	}

	public Bundle getBundle() {
		return bundle;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public String toString() {
		// A new formatter is built for each call and uses the default time zone. Example:
		// startTime 86400 becomes 86,400,000 ms, which in UTC prints as 01-02 00:00:00.
		return String.format("[%s-%s]", new SimpleDateFormat("MM-dd HH:mm:ss")
				.format(new Date(startTime * 1000)), new SimpleDateFormat(
				"MM-dd HH:mm:ss").format(new Date(endTime * 1000)));
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(label);
		dest.writeString(description);
		dest.writeInt(active ? 1 : 0);
		dest.writeLong(createdAt);
		dest.writeLong(startTime);
		dest.writeLong(endTime);
		dest.writeList(tags);
		dest.writeInt(position);
		dest.writeInt(limit);
		dest.writeString(owner);
		dest.writeString(source);
		dest.writeInt(category);
		dest.writeString(host);
		dest.writeString(path);
		dest.writeString(query);
		dest.writeInt(status);
		dest.writeString(message);
		dest.writeLong(updatedAt);
		// The Bundle is written after updatedAt and before allDay, as the constructor expects.
		dest.writeBundle(bundle);
		dest.writeInt(allDay ? 1 : 0);
	}

	public static final Parcelable.Creator<TimeSlot> CREATOR = new Parcelable.Creator<TimeSlot>() {

		@Override
		public TimeSlot createFromParcel(Parcel source) {
			return new TimeSlot(source);
		}

		@Override
		public TimeSlot[] newArray(int size) {
			return new TimeSlot[size];
		}
	};

}
