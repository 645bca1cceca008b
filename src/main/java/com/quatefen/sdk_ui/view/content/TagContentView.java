/*
 * Shows a single tag string as a button-style text view. The static layoutTag() places a series of
 * these tags into a RelativeLayout, wrapping them into rows. It tracks the running width of the
 * current row in a tag on the parent and chains the children by view IDs. The tag text is set
 * through create() and is carried across state saves by SavedState.
 */
package com.quatefen.sdk_ui.view.content;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quatefen.sdk_ui.util.IViewInstanceState.ViewSavedState;

import app.astro.DimensionConverter;
import app.util.ParcelUtils;

import calendar2.TagKeys;

public class TagContentView extends BaseContentView {
    /** タグ文字列 */
    private String tagText = null;

    /**
     * 保存用オブジェクト
     */
    protected static class SavedState extends ViewSavedState {
        /** タグ文字列 */
        public String tagText;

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
            // This is the only extra field, so read and write stay in step as long as each side
            // handles exactly this one string.
            this.tagText = ParcelUtils.readString(in);
        }

        /* (非 Javadoc)
         * @see com.quatefen.sdk_ui.util.IViewInstanceState.ViewSavedState#writeExtra(android.os.Parcel, int)
         */
        @Override
        protected void writeExtra(Parcel out, int flags) {
            ParcelUtils.writeString(out, this.tagText);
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

    /**
     * Constructor
     * @param context コンテキスト
     */
    public TagContentView(Context context) {
        super(context);
    }

    /**
     * Constructor
     * @param context コンテキスト
     * @param attrs 属性
     * @param defStyle スタイル
     */
    public TagContentView(Context context, AttributeSet attrs,
            int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * ファクトリ
     * @param context コンテキスト
     * @param readOnly 読み込み専用の場合{@code true}
     * @param originalValue オリジナルのアイテムJSON
     * @param tagText タグ文字列
     * @return 構築済みView
     */
    public static TagContentView create(Context context, boolean readOnly, String originalValue, String tagText) {
        // The tag text is assigned before buildContent() so that the build sees it rather than
        // null.
        TagContentView view = new TagContentView(context);
        view.setOriginalValue(originalValue);
        view.setReadOnly(readOnly);
        view.tagText = tagText;
        view.buildContent();
        return view;
    }

    /**
     * タグレイアウトを行います。
     * ※これはTagContentView独自の実装です。
     * @param context コンテキスト
     * @param parent 親Viewグループ
     * @param contentWidth 親Viewグループの親の横幅
     * @param tagContent タグの情報が設定されたコンテンツ
     */
    public static void layoutTag(Context context, final RelativeLayout parent, int contentWidth, final TagContentView tagContent) {
        // This computes the tag's width and decides whether it fits on the current row or starts a
        // new one. The chosen rules anchor it to the child added just before, which has ID
        // getChildCount() because the IDs here are numbered from 1 in the order children are
        // added.
        DimensionConverter units = tagContent.getUnits();
        int paddingX = Math.round(units.dpToPx(6));
        int paddingY = paddingX;
        // Pads the measured width on each side in addition to paddingX. With 2 px per dp: paddingX
        // is 12, fitBottom is round(8×1.25) = 10, and a 50 px text gives a tagWidth of 50 + 24 +
        // 20 = 94.
        int fitBottom = Math.round(units.dpToPx(4) * 1.25f);
        RelativeLayout.LayoutParams tp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        TextView tv = (TextView) tagContent.findViewWithTag(TagKeys.textView);

        // The parent tag holds the width used so far on the current row. It is read as 0 when the
        // tag is unset or is not an Integer.
        int parentWidth = 0;
        if(parent.getTag(TagKeys.tagRowWidth) instanceof Integer) {
            parentWidth = (Integer) parent.getTag(TagKeys.tagRowWidth);
        }

        int tagWidth = Math.round(tv.getPaint().measureText(TextUtils.isEmpty(tagContent.getTagText()) ? "" : tagContent.getTagText())
                + paddingX * 2 + fitBottom * 2);

        if(parent.getChildCount() > 0) {
            // With a contentWidth of 300 and a row already at 250, adding 94 overflows (300 − 344
            // < 0), so the tag wraps. If the row were at 150, it would fit (300 − 244 ≥ 0) and sit
            // to the right of the previous tag.
            if(contentWidth - (parentWidth + tagWidth) < 0) {
                // 改行
                tp.addRule(RelativeLayout.BELOW, parent.getChildCount());
                tp.addRule(RelativeLayout.ALIGN_LEFT, -1);
                // A wrapped tag starts a fresh row, so its own width becomes the new row total.
                parentWidth = 0;
            } else {
                tp.addRule(RelativeLayout.ALIGN_TOP, parent.getChildCount());
                tp.addRule(RelativeLayout.RIGHT_OF, parent.getChildCount());
            }
        } else {
            // The first child always starts a row, whatever stale width the parent tag still
            // holds.
            parentWidth = 0;
        }

        tagWidth += parentWidth;
        // The row total is stored for the next call: 94 after a wrap, or 244 in the fitting case
        // above.
        parent.setTag(TagKeys.tagRowWidth, tagWidth);

        // The ID has to be set before addView() so that the next tag's BELOW, ALIGN_TOP and
        // RIGHT_OF rules can point to it.
        tagContent.setId(parent.getChildCount() + 1);
        tagContent.setLayoutParams(tp);
        tagContent.setPadding(paddingX, paddingY, paddingX, paddingY);
        parent.addView(tagContent);
        tagContent.refresh();
    }

    /**
     * {@linkplain BaseContentView#createContentView()}実装
     */
    @Override
    protected View createContentView() {
        final DimensionConverter units = getUnits();
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);

        // The TextView carries TagKeys.textView, which is the key that both layoutTag() and
        // bindContent() use to find it.
        TextView tagView = createButtonView(getContext(), TagKeys.textView, params, units.dpToPx(4));
        // This float overload of setTextSize takes scaled pixels, so the size follows the user's
        // font scale.
        tagView.setTextSize(14);
        return tagView;
    }

    /**
     * {@linkplain BaseContentView#onRestoreInstanceState(Parcelable)} 実装
     */
    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        // State not produced by this class is passed to the superclass, and tagText keeps its
        // current value.
        if(!(state instanceof SavedState)) {
            super.onRestoreInstanceState(state);
            return;
        }

        SavedState s = (SavedState) state;
        super.onRestoreInstanceState(s.getSuperState());
        this.tagText = s.tagText;
    }

    /**
     * {@linkplain BaseContentView#onSaveInstanceState()} 実装
     */
    @Override
    protected Parcelable onSaveInstanceState() {
        Parcelable p = super.onSaveInstanceState();
        SavedState s = new SavedState(p);
        s.tagText = this.tagText;
        return s;
    }

    /**
     * コンテンツの種別を返します。
     * @return コンテンツの種別を示す文字列
     */
    @Override
    protected String getContentType() {
        return "@@@@@text@@@@@/@@@@@tag@@@@@";
    }

    /**
     * タグ文字列を返します。
     * @return タグ文字列
     */
    public String getTagText() {
        return tagText;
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
     * バインド/表示用メソッドです。
     */
    @Override
    protected void bindContent() {
        TextView tv = (TextView) findViewWithTag(TagKeys.textView);
        // A null or empty tag shows as an empty string.
        tv.setText(TextUtils.isEmpty(tagText)? "" : tagText);
    }

    /** 最後部固定Viewかどうか */
    @Override
    protected boolean isTrailing() {
        return false;
    }
}
