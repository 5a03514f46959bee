// Stand-in for the 360 app-store update library (not served; its field names are shrunk as the
// app reads them): the answer of an update check.
package com.qihoo.appstore.updatelib;

import android.os.Parcel;
import android.os.Parcelable;

public class AppInfo implements Parcelable {

	/** True when a newer version is offered. */
	public boolean a;
	/** Version name of the offered package. */
	public String c;
	/** What changed in that version (may be empty). */
	public String h;
	/** Where the package is downloaded from. */
	public String downloadUrl;

	public AppInfo(boolean hasUpdate, String versionName, String notes, String downloadUrl) {
		this.a = hasUpdate;
		this.c = versionName;
		this.h = notes;
		this.downloadUrl = downloadUrl;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(a ? 1 : 0);
		dest.writeString(c);
		dest.writeString(h);
		dest.writeString(downloadUrl);
	}

	public static final Creator<AppInfo> CREATOR = new Creator<AppInfo>() {
		@Override
		public AppInfo createFromParcel(Parcel in) {
			return new AppInfo(in.readInt() != 0, in.readString(), in.readString(), in.readString());
		}

		@Override
		public AppInfo[] newArray(int size) {
			return new AppInfo[size];
		}
	};
}
