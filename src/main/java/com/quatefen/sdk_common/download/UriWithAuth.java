/*
 * Pairs a download Uri with an optional auth string; the Uri is fixed while auth can be
 * reassigned. equals, hashCode and compareTo look only at the Uri, so two instances that differ
 * only in auth are equal and share a hash bucket.
 */
package com.quatefen.sdk_common.download;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import app.util.AppUtils;
import app.util.ParcelUtils;

/**
 * uri for downloader.
 * uri-auth pair; equality compares the uri only.
 */
public class UriWithAuth implements Parcelable, Comparable<UriWithAuth> {
	public final Uri uri;
	public String auth;

	@Override
	public boolean equals(Object another) {
		if (another instanceof UriWithAuth) {
			if (this.compareTo((UriWithAuth) another) == 0) return true;
			else return super.equals(another);
		} else {
			return super.equals(another);
		}
	}

	@Override
	public int hashCode() {
		return uri == null ? 0 : uri.hashCode();
	}

	@Override
	public int compareTo(UriWithAuth another) {
		return this.uri.compareTo(another.uri);
	}

	public UriWithAuth(Uri uri) {
		this(uri, null);
	}

	public UriWithAuth(Uri uri, String auth) {
		// The public constructors pass the Uri's string form through AppUtils.toHttps and reparse
		// it, while the Parcel constructor restores the stored Uri as written, without that step.
		this.uri = Uri.parse(AppUtils.toHttps(uri.toString()));
		this.auth = auth;
	}

	/* Parcelable ----------------------------------------------*/
	public static final Parcelable.Creator<UriWithAuth> CREATOR = new Parcelable.Creator<UriWithAuth>() {
		public UriWithAuth createFromParcel(Parcel in) {
			return  new UriWithAuth(in);
		}
		public UriWithAuth[] newArray(int size) {
			return new UriWithAuth[size];
		}
	};

	private UriWithAuth(Parcel in) {
		this.uri = (Uri) ParcelUtils.readParcelable(in, Uri.class.getClassLoader());
		this.auth = ParcelUtils.readString(in);
	}

	@Override
	public int describeContents() {
		return 0;
    }

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Writes uri first and then auth; the Parcel constructor reads them back in that order.
		ParcelUtils.writeParcelableDefault(dest, this.uri);
		ParcelUtils.writeString(dest, this.auth);
	}

	public String getAuthority() {
		return uri.getAuthority();
	}

	public String getPath() {
		return uri.getPath();
	}

	@Override
	public String toString() {
		return uri.toString();
	}
}
