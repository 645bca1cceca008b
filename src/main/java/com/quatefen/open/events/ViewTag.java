/*
 * Holds an event tag with its database row ID and a content ID, converts from and to the EventTag
 * record, and writes all three fields to a Parcel in a fixed order.
 */
package com.quatefen.open.events;

import android.os.Parcel;
import android.os.Parcelable;

import com.quatefen.sdk_db.QuatefenContract;
import com.quatefen.sdk_ui.model.AbstractViewValue;

import app.util.ParcelUtils;

/**
 * タグモデルクラス
 */
public class ViewTag extends AbstractViewValue {
    public Long rowId;
    public String tag;
    public String contentId;

    @Override
    protected StringBuilder buildContent() {
        StringBuilder strBuf = new StringBuilder();
        strBuf.append(toLongString(rowId));
        strBuf.append(nullToEmpty(tag));
        strBuf.append(nullToEmpty(contentId));
        return strBuf;
    }

    @Override
    protected String toLogString() {
        String str = "_id=" + rowId;
        str += ", tag=" + tag;
        str += ", contentId=" + contentId;
        return str;
    }

    /**
     * Loads content from record.
     * @param tag
     */
    public void loadFrom(QuatefenContract.EventTag tag) {
        // Copies only rowId and tag; contentId keeps whatever value this instance already had.
        this.rowId = tag.rowId;
        this.tag = tag.tag;
    }

    /**
     * イベントタグレコードに変換する
     * @param eventRowId イベントレコードID
     * @return イベントタグレコード
     */
    public QuatefenContract.EventTag toEventTag(Long eventRowId, int tagType) {
        // The tagType argument becomes the sequence of the record, and contentId is not put into
        // the record.
        QuatefenContract.EventTag eventTag = new QuatefenContract.EventTag();
        eventTag.rowId = this.rowId;
        eventTag.eventRowId = eventRowId;
        eventTag.sequence = tagType;
        eventTag.tag = this.tag;
        return eventTag;
    }


    /**
     * {@inheritDoc}
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order rowId, tag, contentId is read back in the same order by the private
        // constructor.
        ParcelUtils.writeLongObject(dest, this.rowId);
        ParcelUtils.writeString(dest, this.tag);
        ParcelUtils.writeString(dest, this.contentId);
    }

    /**
     * Constructor.
     */
    public ViewTag() {
        super();
    }

    /**
     * Constructor for Parcelable.
     * @param src
     */
    private ViewTag(Parcel src) {
        this.rowId = ParcelUtils.readLongObject(src);
        this.tag = ParcelUtils.readString(src);
        this.contentId = ParcelUtils.readString(src);
    }

    /**
     * Parcelable.Creator implementation.
     */
    public static final Parcelable.Creator<ViewTag> CREATOR = new Parcelable.Creator<ViewTag>() {
        @Override
        public ViewTag createFromParcel(Parcel source) {
            return new ViewTag(source);
        }

        @Override
        public ViewTag[] newArray(int size) {
            return new ViewTag[size];
        }
    };
}
