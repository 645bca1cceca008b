/*
 * Shows one attachment as a link-style text labelled with its name, or with its URL when the name
 * is empty, and hands the URL to the shared FileDownloader on request. create stores mime type,
 * URL and name before buildContent; createContentView makes the link view under TagKeys.textView
 * and bindContent fills it. The three strings survive recreation through a SavedState whose
 * writeToParcel and CREATOR must keep the same field order.
 */
package com.quatefen.sdk_ui.view.content;

import android.content.Context;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import app.content.AttachmentItem;
import app.filedownload.FileDownloader;

import calendar2.TagKeys;

import app.util.ParcelUtils;

import java.io.File;

/**
 * 添付ファイルのビュー
 */
public class QuatefenAttachmentContentView extends BaseContentView {
    public QuatefenAttachmentContentView(Context context) {
        super(context);
    }

    public QuatefenAttachmentContentView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Shared by getContentType and isAttachmentType, so both always agree on the type string.
     */
    private static final String CONTENT_TYPE = AttachmentItem.TYPE;

    private String mimeType = null;
    private String url = null;
    private String name = null;

    public static QuatefenAttachmentContentView create(Context context,
                                                    boolean readOnly,
                                                    String originalValue,
                                                    String mimeType, String url, String name
    ) {
        QuatefenAttachmentContentView view = new QuatefenAttachmentContentView(context);
        view.setOriginalValue(originalValue);
        view.setReadOnly(readOnly);
        view.mimeType = mimeType;
        view.url = url;
        view.name = name;
        view.buildContent();
        return view;
    }

    /**
     * Exact, case-sensitive comparison against the attachment type.
     */
    public static boolean isAttachmentType(String mimeType) {
        return QuatefenAttachmentContentView.CONTENT_TYPE.equals(mimeType);
    }

    public void download(Context context, File dest, FileDownloader.DownloadListenerAdapter listener) {
        // Without a URL the method returns at once; the downloader is not called and the listener
        // hears nothing.
        if (TextUtils.isEmpty(url)) {
            return;
        }
        // The stored URL string is parsed as is and passed, with the destination file and
        // listener, to the shared FileDownloader.
        Uri uri = Uri.parse(url);
        FileDownloader.getInstance().download(uri, dest, listener);
    }

    @Override
    protected View createContentView() {
        // WRAP_CONTENT keeps the link only as large as its text.
        FrameLayout.LayoutParams lparams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT);
        return createLinkTextView(getContext(), TagKeys.textView, lparams);
    }

    @Override
    protected boolean isWeighted() {
        return false;
    }

    @Override
    protected boolean computeEnabled() {
        return true;
    }

    @Override
    protected boolean isTrailing() {
        return false;
    }

    @Override
    protected String getContentType() {
        return CONTENT_TYPE;
    }

    @Override
    protected void bindContent() {
        TextView view = (TextView) findViewWithTag(TagKeys.textView);
        // Name first, then URL, then empty: a null name with a URL shows the URL; both empty show
        // "".
        view.setText(TextUtils.isEmpty(name) ? (TextUtils.isEmpty(url) ? "" : url) : name);
    }

    public String getMimeType() {
        return mimeType;
    }

    public String getName() {
        return name;
    }

    public String getUrl() {
        return url;
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        // States that are not this SavedState go to the superclass unchanged, leaving the three
        // fields as they are.
        if (!(state instanceof SavedState)) {
            super.onRestoreInstanceState(state);
            return;
        }

        SavedState ss = (SavedState) state;
        super.onRestoreInstanceState(ss.getSuperState());

        this.mimeType = ss.mimeType;
        this.url = ss.url;
        this.name = ss.name;
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        Parcelable state = super.onSaveInstanceState();
        SavedState ss = new SavedState(state);

        ss.mimeType = this.mimeType;
        ss.url = this.url;
        ss.name = this.name;

        return ss;
    }

    protected static class SavedState extends BaseSavedState {
        public String mimeType;
        public String url;
        public String name;

        SavedState(Parcelable superState) {
            super(superState);
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            // The superclass data is written first; the three strings follow in the order CREATOR
            // reads them.
            super.writeToParcel(out, flags);

            ParcelUtils.writeString(out, this.mimeType);
            ParcelUtils.writeString(out, this.url);
            ParcelUtils.writeString(out, this.name);
        }

        public static final Parcelable.Creator<SavedState> CREATOR
                = new Parcelable.Creator<SavedState>() {
            public SavedState createFromParcel(Parcel in) {
                // Reads the superclass state first, matching writeToParcel, before the mime type,
                // URL and name.
                Parcelable superState = in.readParcelable(BaseContentView.SavedState.class.getClassLoader());
                SavedState ss = new SavedState(superState);

                ss.mimeType = ParcelUtils.readString(in);
                ss.url = ParcelUtils.readString(in);
                ss.name = ParcelUtils.readString(in);

                return ss;
            }

            public SavedState[] newArray(int size) {
                return new SavedState[size];
            }
        };
    }
}
