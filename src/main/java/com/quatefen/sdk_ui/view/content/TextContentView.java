/*
 * Lets a text item be read or edited in place. A vertical wrapper holds a read-only TextView and
 * an EditText, and isReadOnly() decides which one is visible. The view is its own TextWatcher:
 * each edit is copied into the text field, and InlineEditListener is told only when the value
 * really changes. The watcher is removed on detach and added back on attach. The hints change with
 * focus, and the text and both hints are carried across state saves by SavedState.
 */
package com.quatefen.sdk_ui.view.content;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quatefen.sdk_common.market.content.ColorSet;
import com.quatefen.sdk_ui.util.IViewInstanceState.ViewSavedState;

import app.content.TextItem;
import app.theme.ThemeController;
import app.theme.ThemeManager;
import app.util.ParcelUtils;

import calendar2.CalendarCellLayoutIds;
import calendar2.TagKeys;

import java.lang.ref.WeakReference;

/**
 * Implements TextWatcher so that edits in the inner EditText flow back into the text field through
 * afterTextChanged().
 */
public class TextContentView extends BaseContentView implements TextWatcher {
    /** コンテンツタイプ */
    private static final String CONTENT_TYPE = TextItem.TYPE;

    /** フォーカス時のヒント */
    private String focusHint;
    /** 非フォーカス時のヒント */
    private String blurHint;
    /** このテキストビューのインライン編集の編集モード通知を受ける場合に指定 */
    private InlineEditListener inlineEditListener = null;
    /** テキスト */
    private String text = null;

    /**
     * ファクトリ
     * @param context コンテキスト
     * @param readOnly 読み込み専用の場合{@code true}
     * @param originalValue オリジナルのアイテムJSON
     * @param text テキスト
     * @param focusHint フォーカス時のヒント
     * @param blurHint 非フォーカス時のヒント
     * @return 構築済みView
     */
    public static TextContentView create(Context context, boolean readOnly, String originalValue, String text, String focusHint, String blurHint) {
        // The hints and the read-only flag must be set before buildContent(), because
        // createContentView() reads focusHint and isReadOnly() when it sets up the hint and the
        // visibility of the two views.
        TextContentView view = new TextContentView(context);
        view.setOriginalValue(originalValue);
        view.setReadOnly(readOnly);
        view.text = text;
        view.focusHint = focusHint;
        view.blurHint = blurHint;
        view.buildContent();
        return view;
    }

    /**
     * Constructor
     * @param context コンテキスト
     */
    public TextContentView(Context context) {
        super(context);
    }

    /**
     * Constructor
     * @param context コンテキスト
     * @param attrs 属性
     * @param defStyle スタイル
     */
    public TextContentView(Context context, AttributeSet attrs,
            int defStyle) {
        super(context, attrs, defStyle);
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
     * 編集ビューにフォーカスを設定します。
     * @param forceKeyboard キーボードを表示させる場合{@code true}
     * @return フォーカスを受け取った場合{@code true}（読込み専用モードの場合は常に{@code false}）
     */
    public boolean focusEditor(boolean forceKeyboard) {
        // This returns false when no EditText carries the editText tag, and otherwise whatever
        // requestFocus() returns. For example, requestFocus() fails for a view that is GONE, which
        // is the editor's state in read-only mode.
        EditText editor = (EditText) findViewWithTag(TagKeys.editText);
        if(editor != null) {
            boolean result = editor.requestFocus();
            if(result) {
                // 行末にカーソルを設定
                editor.setSelection(editor.getText().length());

                // Showing the keyboard is posted to the editor's queue, so it runs after the focus
                // change has been handled. Weak references let the view and context be collected
                // if they go away before the task runs.
                if(forceKeyboard) {
                    final WeakReference<Context> contextRef = new WeakReference<Context>(getContext());
                    final WeakReference<View> forceViewRef = new WeakReference<View>(editor);
                    editor.post(new Runnable() {
                        @Override
                        public void run() {
                            Context c = contextRef.get();
                            View forceView = forceViewRef.get();
                            if(c != null && forceView != null) {
                                InputMethodManager imm = (InputMethodManager) c.getSystemService(
                                        Context.INPUT_METHOD_SERVICE);
                                imm.showSoftInput(forceView, 0);
                            }
                        }
                    });
                }
            }
            return result;
        }
        return false;
    }

    /**
     * TextWatcher#afterTextChanged実装
     */
    @Override
    public void afterTextChanged(Editable s) {
        // Edits are ignored in read-only mode. Null and empty are both treated as "", so going
        // from null to an empty editor counts as no change.
        if(!isReadOnly()) {
            InlineEditListener inlineEditListener = getInlineEditListener();
            String previous = getText();
            String current = s == null? null : s.toString();

            if(TextUtils.isEmpty(previous)) {
                previous = "";
            }
            if(TextUtils.isEmpty(current)) {
                current = "";
            }
            // bindContent() puts the stored text into the editor, which fires this callback with
            // equal values. For example, "abc" against "abc" gives no update, so binding alone
            // never calls onEdited().
            if(!previous.equals(current)) {
                this.setText(current);
                if(inlineEditListener != null) {
                    inlineEditListener.onEdited(this);
                }
            }
        }
    }

    /**
     * TextWatcher#beforeTextChanged実装
     */
    @Override
    public void beforeTextChanged(CharSequence s, int start, int count,
            int after) {
        // Do nothing.
    }

    /**
     * TextWatcher#onTextChanged実装
     */
    @Override
    public void onTextChanged(CharSequence s, int start, int before,
            int count) {
        // Do nothing.
    }

    /**
     * {@linkplain BaseContentView#createContentView()}実装
     */
    @Override
    protected View createContentView() {
        LinearLayout wrap = new LinearLayout(getContext());
        wrap.setOrientation(LinearLayout.VERTICAL);
        wrap.setLayoutParams(new FrameLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        // The wrapper takes its pressed and focused state from this content view, so state-based
        // drawables in it follow the parent.
        wrap.setDuplicateParentStateEnabled(true);

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);

        TextView textView = createTextView(getContext(), TagKeys.textView, params);
        textView.setHint(TextUtils.isEmpty(focusHint)? "" : focusHint);
        // Both views are built, and only one is visible: the TextView when read-only, the EditText
        // otherwise. bindContent() sets the same split again.
        textView.setVisibility(isReadOnly()? View.VISIBLE : View.GONE);

        EditText editText = createEditText(getContext(), TagKeys.editText, params);
        editText.addTextChangedListener(this);
        // The hint changes with focus: focusHint while editing, blurHint otherwise. A missing hint
        // becomes "".
        editText.setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                EditText editor = (EditText) v;
                if(hasFocus) {
                    editor.setHint(!TextUtils.isEmpty(focusHint)? focusHint : "");
                } else {
                    editor.setHint(!TextUtils.isEmpty(blurHint)? blurHint : "");
                }
            }
        });
        editText.setBackgroundResource(CalendarCellLayoutIds.calendarCellLayout); // 背景をクリア
        // Zero padding lines the editor's text up with the read-only TextView, which is not given
        // extra padding here.
        editText.setPadding(0, 0, 0, 0);
        editText.setHint(!TextUtils.isEmpty(focusHint)? focusHint : "");
        editText.setVisibility(isReadOnly()? View.GONE : View.VISIBLE);

        wrap.addView(textView);
        wrap.addView(editText);

        // The same theme typeface, subpixel text and optional fake bold are applied to both views
        // so that switching between them does not change how the text looks. Only the TextView
        // gets the theme title colour.
        ThemeController theme = ThemeManager.getInstance().getController();

        editText.setIncludeFontPadding(false);
        editText.setTypeface(theme.getTypeface());
        editText.getPaint().setSubpixelText(true);
        if(theme.getFontSet() != null) {
            editText.getPaint().setFakeBoldText(theme.getFontSet().bold);
        }

        ColorSet c = theme.getTheme();

        textView.setIncludeFontPadding(false);
        textView.setTypeface(theme.getTypeface());
        textView.getPaint().setSubpixelText(true);
        if(theme.getFontSet() != null) {
            textView.getPaint().setFakeBoldText(theme.getFontSet().bold);
        }
        textView.setTextColor(c.title_color);

        return wrap;
    }

    /**
     * {@linkplain BaseContentView#onAttachedToWindow()} 実装
     */
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Adds this watcher back after a detach removed it. Removing first keeps it added once.
        EditText editor = (EditText) findViewWithTag(TagKeys.editText);
        if(editor != null) {
            editor.removeTextChangedListener(this);
            editor.addTextChangedListener(this);
        }
    }

    /**
     * {@linkplain BaseContentView#onDetachedFromWindow()} 実装
     */
    @Override
    protected void onDetachedFromWindow() {
        // Removing the watcher on detach stops a detached view from taking edits. Any exception
        // from the removal is swallowed so that super.onDetachedFromWindow() still runs.
        EditText editor = (EditText) findViewWithTag(TagKeys.editText);
        if(editor != null) {
            try {
                editor.removeTextChangedListener(this);
            } catch (Exception e) {
                // ignore
            }
        }
        super.onDetachedFromWindow();
    }

    /**
     * {@linkplain BaseContentView#onRestoreInstanceState(Parcelable)} 実装
     */
    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        // State not produced by this class is passed to the superclass, and the hints and text
        // keep their current values.
        if(!(state instanceof SavedState)) {
            super.onRestoreInstanceState(state);
            return;
        }

        SavedState s = (SavedState) state;
        // The restored text is not pushed into the widgets here. It only becomes visible when
        // bindContent() next runs.
        super.onRestoreInstanceState(s.getSuperState());
        this.focusHint = s.focusHint;
        this.blurHint = s.blurHint;
        this.text = s.text;
    }

    /**
     * {@linkplain BaseContentView#onSaveInstanceState()} 実装
     */
    @Override
    protected Parcelable onSaveInstanceState() {
        Parcelable p = super.onSaveInstanceState();
        SavedState s = new SavedState(p);
        s.focusHint = this.focusHint;
        s.blurHint = this.blurHint;
        s.text = this.text;
        return s;
    }

    /**
     * バインド/表示用メソッドです。
     */
    @Override
    protected void bindContent() {
        TextView textView = (TextView) findViewWithTag(TagKeys.textView);
        EditText editText = (EditText) findViewWithTag(TagKeys.editText);
        // A null text is shown as "". In edit mode, setText() fires afterTextChanged(), which sees
        // no difference and does not notify the listener.
        if(isReadOnly()) {
            // 読込み専用モード（テキストをセットして表示）
            textView.setText(!TextUtils.isEmpty(text)? text : "");
            textView.setVisibility(View.VISIBLE);
            editText.setVisibility(View.GONE);
        } else {
            // 編集モード（テキストをセットして表示）
            editText.setText(!TextUtils.isEmpty(text)? text : "");
            textView.setVisibility(View.GONE);
            editText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * 保存用オブジェクト
     */
    protected static class SavedState extends ViewSavedState {
        /** フォーカス時のヒント */
        public String focusHint;
        /** 非フォーカス時のヒント */
        public String blurHint;
        /** テキスト内容 */
        public String text;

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
            // These must be read in the same order writeExtra() writes them (focus hint, blur
            // hint, text).
            this.focusHint = ParcelUtils.readString(in);
            this.blurHint = ParcelUtils.readString(in);
            this.text = ParcelUtils.readString(in);
        }

        /* (非 Javadoc)
         * @see com.quatefen.sdk_ui.util.IViewInstanceState.ViewSavedState#writeExtra(android.os.Parcel, int)
         */
        @Override
        protected void writeExtra(Parcel out, int flags) {
            ParcelUtils.writeString(out, this.focusHint);
            ParcelUtils.writeString(out, this.blurHint);
            ParcelUtils.writeString(out, this.text);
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
     * コンテンツの種別を返します。
     * @return コンテンツの種別を示す文字列
     */
    @Override
    protected String getContentType() {
        return CONTENT_TYPE;
    }

    /**
     * インライン編集通知リスナーを返します。
     * @return インライン編集通知リスナー
     */
    public InlineEditListener getInlineEditListener() {
        return inlineEditListener;
    }

    /**
     * テキストを返します。
     * @return テキスト内容
     */
    public String getText() {
        return text;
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
     * テキストを変更します。
     * @param text テキスト
     */
    private void setText(String text) {
        // Private, so the stored text changes only through afterTextChanged(), state restore or
        // create().
        this.text = text;
    }

    /**
     * インライン編集通知リスナーを指定します。
     * @param inlineEditListener インライン編集通知リスナー
     */
    public void setInlineEditListener(InlineEditListener inlineEditListener) {
        this.inlineEditListener = inlineEditListener;
    }

    /** 最後部固定Viewかどうか（テキストが空の場合） */
    @Override
    protected boolean isTrailing() {
        // An empty or null text makes this view report itself as trailing.
        return TextUtils.isEmpty(this.text);
    }

    /**
     * 編集リスナー
     */
    public interface InlineEditListener {
        /**
         * 編集された時に呼び出されます。
         * @param view 編集されたコンテンツView
         */
        public void onEdited(TextContentView view);
    }
}
