/*
 * Carries the outcome of an image operation across a Parcel, holding either a Bitmap or an
 * Exception. writeToParcel writes an exception header first and then the bitmap, and the Parcel
 * constructor reads them back in that order. Parcel.readException throws the exception that was
 * written, so createFromParcel throws it instead of returning a Result with error set.
 */
package com.quatefen.open.service.data.image;

import android.graphics.Bitmap;
import android.os.BadParcelableException;
import android.os.NetworkOnMainThreadException;
import android.os.Parcel;
import android.os.Parcelable;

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

    public Bitmap bitmap;
    public Exception error;

    private Result(Parcel in) {
        // Throws when the header carries an exception, so a received Result never has error set
        // and the bitmap is read only on success.
        in.readException();
        bitmap = (Bitmap) ParcelUtils.readParcelable(in, Bitmap.class.getClassLoader());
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
            // Parcel.writeException supports only a fixed set of exception types; these ones are
            // written as they are.
            out.writeException(error);
        } else {
            // Any other type is wrapped as its cause, so an IOException, for example, arrives as
            // an IllegalStateException.
            out.writeException(new IllegalStateException(error));
        }
        // Written after the header, even when error is set; the Result(Exception) constructor
        // leaves bitmap null in that case.
        ParcelUtils.writeParcelableDefault(out, bitmap);
    }

    public Result() {
    }

    public Result(Bitmap bitmap) {
        this.error = null;
        this.bitmap = bitmap;
    }

    public Result(Exception error) {
        this.error = error;
        this.bitmap = null;
    }
}
