/*
 * Shows a web link as either a button or link-styled text, depending on the LinkStyle given to
 * create(). bindContent() shows the display text and falls back to the URL when there is none.
 * createIntent() turns the URL into an Intent for opening the link. The URL, display text, style
 * and preview flag are carried across state saves by SavedState, with the style stored as its
 * string value.
 */
package com.quatefen.sdk_ui.view.content;

import android.content.Context;
import android.content.Intent;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.quatefen.sdk_ui.util.IViewInstanceState.ViewSavedState;

import app.astro.DimensionConverter;
import app.content.LinkStyle;
import app.content.WeblinkItem;
import app.util.ParcelUtils;

import calendar2.TagKeys;

import java.net.URISyntaxException;

public class WeblinkContentView extends BaseContentView {
    /** コンテンツタイプ */
    private static final String CONTENT_TYPE = WeblinkItem.TYPE;

    /** ウェブリンク文字列 */
    private String url = null;
    /** テキスト */
    private String appearanceText = null;
    /** テキストスタイル */
    private LinkStyle appearanceTextStyle = null;
    /** OGP表示 */
    private Boolean appearancePreview = null;

    /**
     * ファクトリ
     * @param context コンテキスト
     * @param readOnly 読み込み専用の場合{@code true}
     * @param originalValue オリジナルのアイテムJSON
     * @param url リンクURL
     * @param text 表示テキスト
     * @param style 表示スタイル
     * @param preview プレビュー表示の有無
     * @return 構築済みView
     */
    public static WeblinkContentView create(Context context, boolean readOnly, String originalValue, String url, String text, LinkStyle style, Boolean preview) {
        // The style must be set before buildContent(), because createContentView() picks the
        // widget type from it and no setter exists to change it afterwards.
        WeblinkContentView view = new WeblinkContentView(context);
        view.setOriginalValue(originalValue);
        view.setReadOnly(readOnly);
        view.url = url;
        view.appearanceText = text;
        view.appearanceTextStyle = style;
        view.appearancePreview = preview;
        view.buildContent();
        return view;
    }

    /**
     * Constructor
     * @param context コンテキスト
     */
    public WeblinkContentView(Context context) {
        super(context);
    }

    /**
     * Constructor
     * @param context コンテキスト
     * @param attrs 属性
     * @param defStyle スタイル
     */
    public WeblinkContentView(Context context, AttributeSet attrs,
            int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Intentを生成します。
     * @return Intent
     * @throws URISyntaxException
     */
    public Intent createIntent() throws URISyntaxException {
        // parseUri() accepts both plain URIs and "intent:" URIs, and throws URISyntaxException
        // when the string cannot be parsed.
        Intent intent = Intent.parseUri(url, 0);
        // NEW_TASK lets the intent be started from a context that is not an Activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // BROWSABLE limits matches to activities that declare they can be opened from a link.
        intent.addCategory(Intent.CATEGORY_BROWSABLE);
        // Clearing the component and the selector means that any explicit target named in an
        // "intent:" URI is dropped, and resolution falls back to action, data and categories.
        intent.setComponent(null);
        intent.setSelector(null);
        return intent;
    }

    /**
     * 指定のコンテンツタイプが本クラスの受け入れ対象か否かを返します。
     * @param contentType コンテンツタイプ
     * @return 受け入れ対象の場合{@code true}
     */
    public static boolean isContentType(String contentType) {
        return CONTENT_TYPE.equals(contentType);
    }

    /**
     * OGP表示フラグを返します。
     * @return OGP表示フラグ
     */
    public Boolean getAppearancePreview() {
        return appearancePreview;
    }

    /**
     * テキスト表示を返します。
     * @return テキスト表示
     */
    public String getAppearanceText() {
        return appearanceText;
    }

    /**
     * リンクスタイルを返します。
     * @return リンクスタイル
     */
    public LinkStyle getAppearanceTextStyle() {
        return appearanceTextStyle;
    }

    /**
     * コンテンツの種別を返します。
     * @return コンテンツの種別を示す文字列
     */
    @Override
    protected String getContentType() {
        return CONTENT_TYPE;
    }

    /**
     * ウェブリンク文字列を返します。
     * @return ウェブリンク文字列
     */
    public String getUrl() {
        return url;
    }

    /**
     * コンテンツの編集重みを指定します。
     * @return 重み付きの場合{@code true}
     */
    @Override
    protected boolean isWeighted() {
        return false;
    }

    /**
     * 空欄判定を行います。
     * @return 空の場合{@code true}
     */
    @Override
    protected boolean computeEnabled() {
        return true;
    }

    /**
     * 最後部固定Viewかどうか。
     * @return {@code false}
     */
    @Override
    protected boolean isTrailing() {
        return false;
    }

    /**
     * {@linkplain BaseContentView#createContentView()}実装
     */
    @Override
    protected View createContentView() {
        final DimensionConverter units = getUnits();
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);

        // A null style is handled as LINKTEXT. Both branches tag the widget TagKeys.textView,
        // which bindContent() relies on.
        switch (appearanceTextStyle == null ? LinkStyle.LINKTEXT : appearanceTextStyle) {
            case BUTTON:
                return createButtonView(getContext(), TagKeys.textView, params, units.dpToPx(4));

            case LINKTEXT:
            default:
                return createLinkTextView(getContext(), TagKeys.textView, params);
        }
    }

    /**
     * {@linkplain BaseContentView#onRestoreInstanceState(Parcelable)} 実装
     */
    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        // State not produced by this class is passed to the superclass, and the link fields keep
        // their current values.
        if(!(state instanceof SavedState)) {
            super.onRestoreInstanceState(state);
            return;
        }

        SavedState s = (SavedState) state;
        super.onRestoreInstanceState(s.getSuperState());
        this.url = s.url;
        this.appearanceText = s.appearanceText;
        this.appearanceTextStyle = s.appearanceTextStyle;
        this.appearancePreview = s.appearancePreview;
    }

    /**
     * {@linkplain BaseContentView#onSaveInstanceState()} 実装
     */
    @Override
    protected Parcelable onSaveInstanceState() {
        Parcelable p = super.onSaveInstanceState();
        SavedState s = new SavedState(p);
        s.url = this.url;
        s.appearanceText = this.appearanceText;
        s.appearanceTextStyle = this.appearanceTextStyle;
        s.appearancePreview = this.appearancePreview;
        return s;
    }

    /**
     * バインド/表示用メソッドです。
     */
    @Override
    protected void bindContent() {
        TextView textView = (TextView) findViewWithTag(TagKeys.textView);
        textView.setText(!TextUtils.isEmpty(appearanceText) ? appearanceText :
                !TextUtils.isEmpty(url) ? url : "");
    }

    /**
     * 保存用オブジェクト
     */
    protected static class SavedState extends ViewSavedState {
        /** ウェブリンク文字列 */
        public String url;
        /** 表示テキスト文字列 */
        public String appearanceText;
        /** 表示スタイル */
        public LinkStyle appearanceTextStyle;
        /** OGP表示フラグ */
        public Boolean appearancePreview;

        /**
         * Wraps the superclass state when saving.
         */
        SavedState(Parcelable state) {
            super(state);
        }

        SavedState(Parcel in) {
            super(in, SavedState.class.getClassLoader());
        }

        /* (非 Javadoc)
         * @see com.quatefen.sdk_ui.util.IViewInstanceState.ViewSavedState#readExtra(android.os.Parcel)
         */
        @Override
        protected void readExtra(Parcel in) {
            // These must be read in the same order writeExtra() writes them. The style comes back
            // from its string value through LinkStyle.valueOfSelf().
            this.url = ParcelUtils.readString(in);
            this.appearanceText = ParcelUtils.readString(in);
            this.appearanceTextStyle = LinkStyle.valueOfSelf(ParcelUtils.readString(in));
            this.appearancePreview = ParcelUtils.readBooleanObject(in);
        }

        /* (非 Javadoc)
         * @see com.quatefen.sdk_ui.util.IViewInstanceState.ViewSavedState#writeExtra(android.os.Parcel, int)
         */
        @Override
        protected void writeExtra(Parcel out, int flags) {
            ParcelUtils.writeString(out, this.url);
            ParcelUtils.writeString(out, this.appearanceText);
            // A null style is written as a null string instead of calling value() on null.
            ParcelUtils.writeString(out, this.appearanceTextStyle == null ? null : this.appearanceTextStyle.value());
            ParcelUtils.writeBooleanObject(out, this.appearancePreview);
        }

        /**
         * Required by Parcelable so that the platform can recreate SavedState from a parcel.
         */
        public static final Parcelable.Creator<SavedState> CREATOR = new Parcelable.Creator<SavedState>() {
            @Override
            public SavedState createFromParcel(Parcel in) {
                return new SavedState(in);
            }

            @Override
            public SavedState[] newArray(int size) {
                return new SavedState[size];
            }
        };
    }

}
