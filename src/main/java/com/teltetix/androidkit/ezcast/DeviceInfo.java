package com.teltetix.androidkit.ezcast;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A display device. It is a Wi-Fi display, so its name is the name of the display Android shows it as.
 */
public class DeviceInfo implements Parcelable {
	private final String name;

	public DeviceInfo(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(name);
	}

	public static final Creator<DeviceInfo> CREATOR = new Creator<DeviceInfo>() {
		@Override
		public DeviceInfo createFromParcel(Parcel source) {
			return new DeviceInfo(source.readString());
		}

		@Override
		public DeviceInfo[] newArray(int size) {
			return new DeviceInfo[size];
		}
	};
}
