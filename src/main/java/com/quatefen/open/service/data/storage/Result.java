/*
 * Carries the outcome of a storage operation across a Parcel, holding either a Metadata or an
 * Exception. The write side puts down an exception header and then the metadata. On the read side
 * readException throws any written exception, so a successfully created Result always has error
 * null. The constructors build a success from local Metadata or from remote metadata plus a path,
 * or build a failure from an Exception.
 */
package com.quatefen.open.service.data.storage;

import android.os.BadParcelableException;
import android.os.NetworkOnMainThreadException;
import android.os.Parcel;
import android.os.Parcelable;

import app.files.FileClient;
import app.util.ParcelUtils;

// 結果を表すクラス
public class Result implements Parcelable {
    public static final Creator<Result> CREATOR = new Creator<Result>() {
        @Override
        public Result createFromParcel(Parcel in) {
            return new Result(in);
        }

        @Override
        public Result[] newArray(int size) {
            return new Result[size];
        }
    };

    public Metadata metadata;
    public Exception error;

    private Result(Parcel in) {
        // Throws here when the sender stored an exception, so the metadata is read only for a
        // success.
        in.readException();
        metadata = (Metadata) ParcelUtils.readParcelable(in, Metadata.class.getClassLoader());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        if(error == null) {
            out.writeNoException();
        } else if(error instanceof BadParcelableException || error instanceof IllegalArgumentException || error instanceof IllegalStateException || error instanceof NullPointerException || error instanceof SecurityException || error instanceof NetworkOnMainThreadException) {
            // These types pass through writeException unchanged; any other type falls to the
            // wrapping branch below.
            out.writeException(error);
        } else {
            // Wraps unsupported types as the cause of an IllegalStateException, so the receiver
            // still gets an exception it can rethrow.
            out.writeException(new IllegalStateException(error));
        }
        // Always written after the header; it is null for results built from an Exception.
        ParcelUtils.writeParcelableDefault(out, metadata);
    }

    public Result() {
    }

    public Result(Metadata metadata) {
        this.error = null;
        this.metadata = metadata;
    }

    public Result(FileClient.FileMetadata metadata, String path) {
        this.error = null;
        this.metadata = new Metadata();
        // Builds a fresh Metadata, so the Result does not share state with the remote object, and
        // the path is recorded locally.
        this.metadata.setFromRemoteWithPath(metadata, path);
    }

    public Result(Exception error) {
        this.error = error;
        this.metadata = null;
    }
}
