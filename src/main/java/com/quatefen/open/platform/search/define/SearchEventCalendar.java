/*
 * Carries a start and end JsonNode through a Parcel, which is how PFSearchDetailActivity receives
 * it as its "data" extra.
 */
package com.quatefen.open.platform.search.define;

import android.os.Parcel;
import android.os.Parcelable;

import app.util.ParcelUtils;
import com.fasterxml.jackson.databind.JsonNode;

public class SearchEventCalendar implements Parcelable {
	public JsonNode start;
	public JsonNode end;

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		ParcelUtils.writeValueType(dest, start);
		ParcelUtils.writeValueType(dest, end);
	}
	@Override
	public int describeContents() { return 0; }

	public SearchEventCalendar(){}
	/**
	 * Reads start and then end, the same order writeToParcel writes them, so the two must change
	 * together or the values land in the wrong fields.
	 */
	private SearchEventCalendar(Parcel in) {
		start = ParcelUtils.readValueType(in);
		end = ParcelUtils.readValueType(in);
	}
	public static final Creator<SearchEventCalendar> CREATOR = new Creator<SearchEventCalendar>() {
		@Override
		public SearchEventCalendar createFromParcel(Parcel source) {
			return new SearchEventCalendar(source);
		}
		@Override
		public SearchEventCalendar[] newArray(int size) {
			return new SearchEventCalendar[size];
		}
	};
}
