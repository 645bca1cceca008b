/*
 * Provides an AlertDialog and a matching builder that replace the platform alert layout with an
 * inflated frame, scaled through the current theme controller, into which title, icon, message,
 * buttons, list and custom views are written directly. Both the dialog and ThemedBuilder inflate
 * the frame lazily on the first setter that needs it and hold it in a weak field, and every later
 * setter looks up its target with findViewById on that frame. The builder also keeps a strong
 * field to the frame and installs it into the dialog in create(). Button and list clicks forward
 * to the caller's listener with the dialog, which the builder only knows after create() stores it;
 * buttons and plain list rows then dismiss it. Just before the dialog is built, the visibility of
 * the message and custom areas decides whether the list or the content areas are shown, and
 * ThemedArrayAdapter renders list rows with the theme's typeface, colour, scaling and check mark
 * drawables.
 */
package com.quatefen.sdk_ui.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import calendar2.CalendarCellLayoutIds;
import com.quatefen.agenda.R;

import com.quatefen.sdk_common.market.content.ColorSet;

import app.icon.EventDrawables;
import app.astro.ChangeListener;
import app.astro.ViewScaler;
import app.theme.ThemeController;
import app.theme.ThemeManager;
import app.theme.FontInfo;

import java.lang.ref.WeakReference;
import java.util.Arrays;

/**
 * テーマ適用済みのAlertDialog
 */
public abstract class ThemedAlertDialog extends AlertDialog {
    /** ダイアログの外枠 */
    private WeakReference<View> viewRef = null;
    /** レイアウトリソースID */
    private int layoutRes = R.layout.quatefen_dialog_alert;

    /**
     * Mirrors the value last passed to setCancelable; the framework's own cancel state is still
     * set through super.setCancelable.
     */
    private boolean cancelable = true;

    /**
     * Weak reference to the constructor's context, so this field alone does not keep that context
     * reachable.
     */
    private final WeakReference<Context> contextRef;

    /**
     * The theme goes straight to AlertDialog; no frame is inflated here, only on the first setter
     * that calls ensureView.
     */
    public ThemedAlertDialog(Context context, int theme) {
        super(context, theme);
        contextRef = new WeakReference<>(context);
    }

    /**
     * Inflates the frame from layoutRes only while viewRef is still null, scales it through
     * applyTheme, and installs it with super.setView and zero spacing so the overridden setView,
     * which would nest the frame inside its own custom area, is bypassed. Once viewRef is set the
     * frame is not inflated again, even if the weak reference has since been cleared.
     */
    private void ensureView() {
        if(viewRef == null) {
            View view = LayoutInflater.from(this.getContext()).inflate(this.layoutRes, null, false);
            applyTheme(view, ThemeManager.getInstance().getController());

            this.viewRef = new WeakReference<View>(view);

            // 親クラスのメソッドを直接呼ぶ
            super.setView(view, 0, 0, 0, 0);
        }
    }

    /**
     * Shared by every setButton variant: wich is the view id inside the frame and buttonType is
     * the constant reported to the listener. A null or empty text hides that button but still
     * shows the button bar; a click calls listener, if any, with this dialog and buttonType, then
     * dismisses.
     */
    private void setButtonInternal(int wich, final int buttonType, final CharSequence text, final OnClickListener listener) {
        this.ensureView();

        View view = this.viewRef == null ? null : this.viewRef.get();

        // ボタンの設定
        if(view != null) {
            View buttons = view.findViewById(R.id.quatefen_dialog_alert_buttons);
            // The bar is only ever made visible here, so once any button has been set it stays
            // shown even if every button text is empty.
            if(buttons != null && buttons.getVisibility() != View.VISIBLE) {
                buttons.setVisibility(View.VISIBLE);
            }

            View button = view.findViewById(wich);
            // An id that is missing from the frame, or that is not a Button, is skipped without
            // error.
            if(button != null && button instanceof Button) {
                ((Button)button).setVisibility(TextUtils.isEmpty(text) ? View.GONE : View.VISIBLE);
                ((Button)button).setText(text);
                ((Button)button).setOnClickListener(new View.OnClickListener() {
                    public void onClick(View view) {
                        Dialog dialog = ThemedAlertDialog.this;

                        // 既存リスナーがあれば呼ぶ
                        if (listener != null) {
                            listener.onClick(dialog, buttonType);
                        }

                        // ダイアログを閉じる
                        if (dialog != null) {
                            // dialog is always this dialog here, so the null check never skips the
                            // dismiss; it follows every click regardless of what the listener did.
                            dialog.dismiss();
                        }
                    }
                });
            }
        }
    }

    /**
     * Runs when the dialog is first created, after the setters have run; it picks the body layout
     * from the visibility those setters left on the message and custom areas, re-installs the
     * frame, then lets AlertDialog build its window.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        View view = this.viewRef == null ? null : this.viewRef.get();
        if(view != null) {
            View messageView = view.findViewById(android.R.id.message);
            View customView = view.findViewById(android.R.id.custom);
            int messageViewVisible = messageView == null ? View.GONE : messageView.getVisibility();
            int customViewVisible = customView == null ? View.GONE : customView.getVisibility();

            // メッセージもカスタムビューも無い場合はコンテンツ領域ではなくリストとして扱う
            if(messageViewVisible != View.GONE || customViewVisible != View.GONE) {
                View listView = view.findViewById(android.R.id.list);
                if (listView != null) {
                    listView.setVisibility(View.GONE);
                }
                View topContent = view.findViewById(R.id.quatefen_dialog_alert_content_top);
                if (topContent != null) {
                    topContent.setVisibility(View.VISIBLE);
                }
                View bottomContent = view.findViewById(R.id.quatefen_dialog_alert_content_bottom);
                if (bottomContent != null) {
                    bottomContent.setVisibility(View.VISIBLE);
                }
            }
        }

        // 親クラスのメソッドを直接呼ぶ
        super.setView(view, 0, 0, 0, 0);

        // The window background from CalendarCellLayoutIds is applied only after super.onCreate
        // has built the window.
        super.onCreate(savedInstanceState);

        /** ダイアログの背景を指定 */
        getWindow().setBackgroundDrawableResource(CalendarCellLayoutIds.calendarCellLayout);
    }

    /**
     * Maps the framework constants to this layout's ids: BUTTON_POSITIVE to button1,
     * BUTTON_NEGATIVE to button3, BUTTON_NEUTRAL to button2, and any other value to button1 as
     * positive. Example: setButton(7, "OK", l) fills button1, and a click reports BUTTON_POSITIVE
     * to l.
     */
    @Override
    public void setButton(int whichButton, CharSequence text, OnClickListener listener) {
        switch (whichButton) {
            case Dialog.BUTTON_POSITIVE:
                this.setButtonInternal(android.R.id.button1, Dialog.BUTTON_POSITIVE, text, listener);
                break;
            case Dialog.BUTTON_NEGATIVE:
                this.setButtonInternal(android.R.id.button3, Dialog.BUTTON_NEGATIVE, text, listener);
                break;
            case Dialog.BUTTON_NEUTRAL:
                this.setButtonInternal(android.R.id.button2, Dialog.BUTTON_NEUTRAL, text, listener);
                break;
            default:
                this.setButtonInternal(android.R.id.button1, Dialog.BUTTON_POSITIVE, text, listener);
                break;
        }
    }

    @Override
    public void setButton(CharSequence text, OnClickListener listener) {
        this.setButton(Dialog.BUTTON_POSITIVE, text, listener);
    }

    /**
     * The numbered legacy setters follow the mapping above: setButton2 fills the neutral slot in
     * button2.
     */
    @Override
    public void setButton2(CharSequence text, OnClickListener listener) {
        this.setButton(Dialog.BUTTON_NEUTRAL, text, listener);
    }

    /**
     * setButton3 fills the negative slot, which setButton places in button3.
     */
    @Override
    public void setButton3(CharSequence text, OnClickListener listener) {
        this.setButton(Dialog.BUTTON_NEGATIVE, text, listener);
    }

    /**
     * Forwarding to super keeps the back-key cancel behaviour in step with the stored flag.
     */
    @Override
    public void setCancelable(boolean flag) {
        this.cancelable = flag;
        super.setCancelable(flag);
    }

    /**
     * ensureView runs before the theme check, so even an ignored icon inflates the frame. While
     * ThemeManager reports a loaded theme the icon is not applied at all; otherwise a null icon
     * hides the ImageView and a non-null one shows it.
     */
    @Override
    public void setIcon(Drawable icon) {
        this.ensureView();

        // テーマが適用されている場合はアイコンを表示しない
        if(ThemeManager.getInstance().isLoaded()) {
            return;
        }

        View view = this.viewRef == null ? null : this.viewRef.get();
        // アイコンの設定
        if(view != null) {
            View titleIconView = view.findViewById(android.R.id.icon);
            if(titleIconView != null && titleIconView instanceof ImageView) {
                ((ImageView)titleIconView).setVisibility(icon == null ? View.GONE : View.VISIBLE);
                ((ImageView)titleIconView).setImageDrawable(icon);
            }
        }
    }

    @Override
    public void setIcon(int resId) {
        // Resolved through Resources.getDrawable on the dialog's context, then handled by the
        // Drawable overload, including its theme check.
        this.setIcon(this.getContext().getResources().getDrawable(resId));
    }

    @Override
    public void setInverseBackgroundForced(boolean forceInverseBackground) {
        super.setInverseBackgroundForced(forceInverseBackground);
    }

    /**
     * A null or empty message hides the message view; that GONE state is what onCreate later
     * reads, so a non-empty message hides any list that was set up.
     */
    @Override
    public void setMessage(CharSequence message) {
        this.ensureView();

        View view = this.viewRef == null ? null : this.viewRef.get();
        // メッセージの設定
        if(view != null) {
            View messageView = view.findViewById(android.R.id.message);
            if(messageView != null && messageView instanceof TextView) {
                ((TextView)messageView).setVisibility(TextUtils.isEmpty(message) ? View.GONE : View.VISIBLE);
                ((TextView)messageView).setText(message);
            }
        }
    }

    @Override
    public void setOnCancelListener(OnCancelListener listener) {
        super.setOnCancelListener(listener);
    }

    @Override
    public void setOnKeyListener(OnKeyListener onKeyListener) {
        super.setOnKeyListener(onKeyListener);
    }

    /**
     * Title area and title text share one visibility: both are hidden for null or empty text and
     * both shown otherwise, so clearing the title collapses the whole area.
     */
    @Override
    public void setTitle(CharSequence title) {
        this.ensureView();

        View view = this.viewRef == null ? null : this.viewRef.get();
        // タイトルの設定
        if(view != null) {
            int titleVisibility = TextUtils.isEmpty(title) ? View.GONE : View.VISIBLE;
            View titleAreaView = view.findViewById(R.id.quatefen_dialog_alert_title_area);
            if(titleAreaView != null && titleAreaView.getVisibility() != titleVisibility) {
                titleAreaView.setVisibility(titleVisibility);
            }

            View titleTextView = view.findViewById(android.R.id.title);
            if(titleTextView != null && titleTextView instanceof TextView) {
                ((TextView)titleTextView).setVisibility(titleVisibility);
                ((TextView)titleTextView).setText(title);
            }
        }
    }

    @Override
    public void setTitle(int titleId) {
        // Context.getText keeps any styling spans from the string resource.
        this.setTitle(this.getContext().getText(titleId));
    }

    /**
     * Puts the caller's view inside the frame's android.R.id.custom container, replacing anything
     * added there before and making the container visible, which makes onCreate show the content
     * areas instead of the list.
     */
    @Override
    public void setView(View view) {
        this.ensureView();

        // currentView can be null only when viewRef is set but its frame has been cleared; the
        // caller's view then becomes the frame itself, so later setters search inside it.
        View currentView = this.viewRef == null ? null : this.viewRef.get();
        // 外枠内に呼び出し元のviewを格納する
        if(currentView != null) {
            View customViewWrapper = currentView.findViewById(android.R.id.custom);
            // A layout without a ViewGroup under android.R.id.custom is rejected with a
            // RuntimeException rather than dropping the view.
            if(customViewWrapper == null || !(customViewWrapper instanceof ViewGroup)) {
                throw new RuntimeException("Invalid dialog layout.");
            }
            customViewWrapper.setVisibility(View.VISIBLE);
            ((ViewGroup)customViewWrapper).removeAllViews();
            ((ViewGroup)customViewWrapper).addView(view);
        } else {
            // 外枠が未設定の場合は直接設定
            this.viewRef = new WeakReference<View>(view);

            // 親クラスのメソッドを直接呼ぶ
            super.setView(view);
        }
    }

    /**
     * Applies ViewScaler scaling with the given controller; colours and fonts of the frame are not
     * changed here.
     */
    private static void applyTheme(View view, ThemeController controller) {
        ViewScaler.scaleViewWithSpec(view, controller);
    }

    /**
     * Builder counterpart that writes into its own frame as each setter is called and hands that
     * frame to the dialog in create(). Click handlers look the dialog up only when a click
     * happens, through dialogRef.
     */
    public static class ThemedBuilder extends Builder {
        private final WeakReference<Context> contextRef;
        /**
         * Set by create(); because handlers read it at click time, a second create() redirects
         * every earlier button and list handler to the newer dialog.
         */
        private WeakReference<Dialog> dialogRef = null;
        /**
         * Weak handle to the frame used by every setter; the strong frame field below is what
         * keeps the inflated view alive.
         */
        private WeakReference<View> viewRef = null;
        /** create()まで外枠を保持する */
        private View frame = null;
        private int layoutRes = R.layout.quatefen_dialog_alert;
        /**
         * Last value given to setCancelable; create() also applies it to
         * setCanceledOnTouchOutside.
         */
        private boolean cancelable = true;
        /**
         * Creates a AlertDialog builder that uses the default alert dialog
         * theme.
         * <p>
         * The default alert dialog theme is defined by
         * {@link android.R.attr#alertDialogTheme} within the parent
         * <code>context</code>'s theme.
         *
         * @param context the parent context
         */
        public ThemedBuilder(Context context) {
            // Only the context is stored; the frame is inflated by the first setter that needs it.
            super(context);
            this.contextRef = new WeakReference<>(context);
        }

        /**
         * Same lazy inflation as the dialog's ensureView, but the frame is only stored, not
         * installed, because there is no dialog yet; create() installs it. It inflates through the
         * overridden getContext, so it depends on the caller's context still being alive.
         */
        private void ensureView() {
            if(viewRef == null) {
                View view = LayoutInflater.from(this.getContext()).inflate(this.layoutRes, null, false);
                applyTheme(view, ThemeManager.getInstance().getController());

                this.frame = view;
                this.viewRef = new WeakReference<View>(view);
            }
        }

        /**
         * Unlike the dialog version, the dialog comes from dialogRef at click time: before
         * create() or after the dialog is collected it is null, so the listener receives null and
         * nothing is dismissed.
         */
        private void setButtonInternal(int wich, final int buttonType, final CharSequence text, final OnClickListener listener) {
            this.ensureView();

            View view = this.viewRef == null ? null : this.viewRef.get();

            // ボタンの設定
            if(view != null) {
                View buttons = view.findViewById(R.id.quatefen_dialog_alert_buttons);
                if(buttons != null && buttons.getVisibility() != View.VISIBLE) {
                    buttons.setVisibility(View.VISIBLE);
                }

                View button = view.findViewById(wich);
                if(button != null && button instanceof Button) {
                    ((Button)button).setVisibility(TextUtils.isEmpty(text) ? View.GONE : View.VISIBLE);
                    ((Button)button).setText(text);
                    ((Button)button).setOnClickListener(new View.OnClickListener() {
                        public void onClick(View view) {
                            Dialog dialog = ThemedBuilder.this.dialogRef == null ? null : ThemedBuilder.this.dialogRef.get();

                            // 既存リスナーがあれば呼ぶ
                            if (listener != null) {
                                listener.onClick(dialog, buttonType);
                            }

                            // ダイアログを閉じる
                            if (dialog != null) {
                                dialog.dismiss();
                            }
                        }
                    });
                }
            }
        }

        /**
         * Returns the weakly held constructor context rather than the one AlertDialog.Builder
         * would return, so every inflation and resource lookup in this builder uses the caller's
         * context and gets null once that context is gone.
         */
        @Override
        public Context getContext() {
            return this.contextRef.get();
        }

        /**
         * Shows the frame's list and binds the adapter; a row click passes the row position as the
         * which argument and then dismisses. listener is called without a null check, so it must
         * be non-null.
         */
        @Override
        public ThemedBuilder setAdapter(ListAdapter adapter, final OnClickListener listener) {
            this.ensureView();

            View view = this.viewRef == null ? null : this.viewRef.get();
            // リストアイテムの設定
            if(view != null) {
                View messageView = view.findViewById(android.R.id.list);
                if(messageView != null && messageView instanceof ListView) {
                    ListView listView = ((ListView)messageView);
                    listView.setVisibility(View.VISIBLE);
                    listView.setAdapter(adapter);
                    listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                            Dialog dialog = ThemedBuilder.this.dialogRef == null ? null : ThemedBuilder.this.dialogRef.get();
                            listener.onClick(dialog, position);
                            if (dialog != null) {
                                dialog.dismiss();
                            }
                        }
                    });
                }
            }

            return this;
        }

        /**
         * Cursor-backed lists are not supported; this overload always throws
         * UnsupportedOperationException.
         */
        @Override
        @Deprecated
        public ThemedBuilder setCursor(Cursor cursor, OnClickListener listener, String labelColumn) {
            throw new UnsupportedOperationException("Not implemented of JAlertDialog.Builder#setCursor.");
        }

        /**
         * Shows the title area and, when it is a ViewGroup, replaces all of its children with
         * customTitleView; if the area is some other view type it is only made visible.
         */
        @Override
        @Deprecated
        public ThemedBuilder setCustomTitle(View customTitleView) {
            this.ensureView();

            View titleAreaView = this.viewRef == null ? null : this.viewRef.get();
            // タイトル領域にユーザ指定Viewを設定する
            if(titleAreaView != null) {
                View titleView = titleAreaView.findViewById(R.id.quatefen_dialog_alert_title_area);
                if(titleView != null && titleView.getVisibility() != View.VISIBLE) {
                    titleView.setVisibility(View.VISIBLE);
                }

                if(titleView instanceof ViewGroup) {
                    ViewGroup customTitleTarget = (ViewGroup) titleView;
                    customTitleTarget.removeAllViews();
                    customTitleTarget.addView(customTitleView);
                }
            }
            return this;
        }

        @Override
        public ThemedBuilder setIcon(int iconId) {
            // Resolved with Resources.getDrawable and handled by the Drawable overload.
            return this.setIcon(this.getContext().getResources().getDrawable(iconId));
        }

        /**
         * Same rule as the dialog's setIcon: the frame is inflated first, and the icon is ignored
         * while a theme is loaded.
         */
        @Override
        public ThemedBuilder setIcon(Drawable icon) {
            this.ensureView();

            // テーマが適用されている場合はアイコンを表示しない
            if(ThemeManager.getInstance().isLoaded()) {
                return this;
            }

            View view = this.viewRef == null ? null : this.viewRef.get();
            // アイコンの設定
            if(view != null) {
                View titleIconView = view.findViewById(android.R.id.icon);
                if(titleIconView != null && titleIconView instanceof ImageView) {
                    ((ImageView)titleIconView).setVisibility(icon == null ? View.GONE : View.VISIBLE);
                    ((ImageView)titleIconView).setImageDrawable(icon);
                }
            }

            return this;
        }

        @Override
        public ThemedBuilder setInverseBackgroundForced(boolean useInverseBackground) {
            return (ThemedBuilder) super.setInverseBackgroundForced(useInverseBackground);
        }

        @Override
        public ThemedBuilder setItems(int itemsId, DialogInterface.OnClickListener listener) {
            // Loads the string array from resources and delegates to the CharSequence overload.
            return this.setItems(this.getContext().getResources().getStringArray(itemsId), listener);
        }

        @Override
        public ThemedBuilder setItems(CharSequence[] items, DialogInterface.OnClickListener listener) {
            // Each item becomes a simple_list_item_1 row rendered by ThemedArrayAdapter; through
            // setAdapter a tap reports the position and dismisses.
            ArrayAdapter<CharSequence> adapter = new ThemedArrayAdapter<CharSequence>(this.getContext(), android.R.layout.simple_list_item_1, items);
            return this.setAdapter(adapter, listener);
        }

        @Override
        public ThemedBuilder setMessage(CharSequence message) {
            // A null or empty message hides the view, and create() reads that state to choose
            // between the content areas and the list.
            this.ensureView();

            View view = this.viewRef == null ? null : this.viewRef.get();
            // メッセージの設定
            if(view != null) {
                View messageView = view.findViewById(android.R.id.message);
                if(messageView != null && messageView instanceof TextView) {
                    ((TextView)messageView).setVisibility(TextUtils.isEmpty(message) ? View.GONE : View.VISIBLE);
                    ((TextView)messageView).setText(message);
                }
            }
            return this;
        }

        @Override
        public ThemedBuilder setMessage(int messageId) {
            return this.setMessage(this.getContext().getText(messageId));
        }

        @Override
        public ThemedBuilder setMultiChoiceItems(int itemsId, boolean[] checkedItems, OnMultiChoiceClickListener listener) {
            return this.setMultiChoiceItems(
                    this.getContext().getResources().getStringArray(itemsId), checkedItems, listener);
        }

        /**
         * Switches the list to CHOICE_MODE_MULTIPLE, so the ListView itself toggles a row's
         * checked state on each tap before the click listener runs; the dialog stays open after a
         * tap. listener must be non-null.
         */
        @Override
        public ThemedBuilder setMultiChoiceItems(CharSequence[] items, boolean[] checkedItems, final OnMultiChoiceClickListener listener) {
            this.ensureView();

            View view = this.viewRef == null ? null : this.viewRef.get();
            // リストアイテムの設定
            if(view != null) {
                View messageView = view.findViewById(android.R.id.list);
                if(messageView != null && messageView instanceof ListView) {
                    // 選択リストのアダプタを作成
                    ArrayAdapter<CharSequence> adapter = new ThemedArrayAdapter<CharSequence>(this.getContext(), android.R.layout.simple_list_item_multiple_choice, items) {
                    };
                    ListView listView = ((ListView)messageView);
                    listView.setVisibility(View.VISIBLE);
                    // The choice mode is set before the initial checks below, since ListView
                    // ignores setItemChecked in CHOICE_MODE_NONE.
                    listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
                    listView.setAdapter(adapter);
                    listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                            Dialog dialog = ThemedBuilder.this.dialogRef == null ? null : ThemedBuilder.this.dialogRef.get();

                            boolean value = false;
                            if(parent instanceof ListView) {
                                // The value passed on is read with valueAt(position) from the
                                // list's checked-position array; it stays false when the parent is
                                // not a ListView or no array is returned.
                                SparseBooleanArray checkedList = ((ListView)parent).getCheckedItemPositions();
                                if(checkedList != null) {
                                    value = checkedList.valueAt(position);
                                }
                            }
                            listener.onClick(dialog, position, value);
                        }
                    });
                    // Initial states are applied after setAdapter, which clears a ListView's
                    // choices. Example: three items with checkedItems {true} check row 0 and
                    // uncheck rows 1 and 2; a null array leaves every row unchecked.
                    for(int i=0; i<adapter.getCount(); i++) {
                        listView.setItemChecked(i, checkedItems != null && i < checkedItems.length ? checkedItems[i] : false);
                    }
                }
            }
            return this;
        }

        @Override
        @Deprecated
        public ThemedBuilder setMultiChoiceItems(Cursor cursor, String isCheckedColumn, String labelColumn, OnMultiChoiceClickListener listener) {
            // Cursor-backed multi-choice lists always throw UnsupportedOperationException.
            throw new UnsupportedOperationException("Not implemented of JAlertDialog.Builder#setMultiChoiceItems.");
        }

        @Override
        public ThemedBuilder setNegativeButton(int textId, OnClickListener listener) {
            // Uses getString, so styling in the string resource is dropped, unlike
            // setPositiveButton(int), which uses getText.
            return this.setNegativeButton(this.getContext().getString(textId), listener);
        }

        @Override
        public ThemedBuilder setNegativeButton(CharSequence text, OnClickListener listener) {
            // Negative goes to button3, the same id the dialog's setButton uses.
            this.setButtonInternal(android.R.id.button3, Dialog.BUTTON_NEGATIVE, text, listener);
            return this;
        }

        @Override
        public AlertDialog show() {
            // Builder.show() builds the dialog through the overridden create(), so the frame,
            // background and touch-outside flag are in place before it is shown.
            return super.show();
        }

        @Override
        public ThemedBuilder setNeutralButton(int textId, OnClickListener listener) {
            // Uses getString, so styling in the string resource is dropped.
            return this.setNeutralButton(this.getContext().getString(textId), listener);
        }

        @Override
        public ThemedBuilder setNeutralButton(CharSequence text, OnClickListener listener) {
            // Neutral goes to button2, the same id the dialog's setButton uses.
            this.setButtonInternal(android.R.id.button2, Dialog.BUTTON_NEUTRAL, text, listener);
            return this;
        }

        @Override
        public ThemedBuilder setOnCancelListener(OnCancelListener onCancelListener) {
            return (ThemedBuilder) super.setOnCancelListener(onCancelListener);
        }

        @Override
        public ThemedBuilder setOnItemSelectedListener(final AdapterView.OnItemSelectedListener listener) {
            // Does not call ensureView, so it only reaches the list when an earlier setter has
            // already inflated the frame; called first, it changes nothing.
            View view = this.viewRef == null ? null : this.viewRef.get();
            // リストアイテムの設定
            if(view != null) {
                View messageView = view.findViewById(android.R.id.list);
                if(messageView != null && messageView instanceof ListView) {
                    ListView listView = ((ListView)messageView);
                    listView.setOnItemSelectedListener(listener);
                }
            }
            return this;
        }

        @Override
        public ThemedBuilder setOnKeyListener(OnKeyListener onKeyListener) {
            return (ThemedBuilder) super.setOnKeyListener(onKeyListener);
        }

        @Override
        public ThemedBuilder setPositiveButton(int textId, OnClickListener listener) {
            // Uses getText, so styling spans in the string resource are kept on the button.
            return this.setPositiveButton(this.getContext().getText(textId), listener);
        }

        @Override
        public ThemedBuilder setPositiveButton(CharSequence text, OnClickListener listener) {
            // Positive goes to button1, the same id the dialog's setButton uses.
            this.setButtonInternal(android.R.id.button1, Dialog.BUTTON_POSITIVE, text, listener);
            return this;
        }

        @Override
        public ThemedBuilder setSingleChoiceItems(int itemsId, int checkedItem, OnClickListener listener) {
            return this.setSingleChoiceItems(this.getContext().getResources().getStringArray(itemsId), checkedItem, listener);
        }

        @Override
        @Deprecated
        public ThemedBuilder setSingleChoiceItems(Cursor cursor, int checkedItem, String labelColumn, OnClickListener listener) {
            // Cursor-backed single-choice lists always throw UnsupportedOperationException.
            throw new UnsupportedOperationException("Not implemented of JAlertDialog.Builder#setSingleChoiceItems.");
        }

        /**
         * CHOICE_MODE_SINGLE lets the ListView move the check to the tapped row; the listener then
         * gets the position and the dialog stays open. listener must be non-null.
         */
        @Override
        public ThemedBuilder setSingleChoiceItems(ListAdapter adapter, int checkedItem, final OnClickListener listener) {
            this.ensureView();

            View view = this.viewRef == null ? null : this.viewRef.get();
            // リストアイテムの設定
            if(view != null) {
                View messageView = view.findViewById(android.R.id.list);
                if(messageView != null && messageView instanceof ListView) {
                    ListView listView = ((ListView)messageView);
                    listView.setVisibility(View.VISIBLE);
                    listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
                    listView.setAdapter(adapter);
                    listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                            Dialog dialog = ThemedBuilder.this.dialogRef == null ? null : ThemedBuilder.this.dialogRef.get();
                            listener.onClick(dialog, position);
                        }
                    });
                    // A checkedItem of 0 or more is checked and scrolled to; a negative value such
                    // as -1 leaves no row selected.
                    if(checkedItem >= 0) {
                        listView.setItemChecked(checkedItem, true);
                        listView.setSelection(checkedItem);
                    }
                }
            }
            return this;
        }

        @Override
        public ThemedBuilder setSingleChoiceItems(CharSequence[] items, int checkedItem, OnClickListener listener) {
            // Rows use simple_list_item_single_choice, whose CheckedTextView gets the toggle
            // drawable from ThemedArrayAdapter.
            ThemedArrayAdapter<CharSequence> adapter = new ThemedArrayAdapter<CharSequence>(this.getContext(), android.R.layout.simple_list_item_single_choice, items);
            return this.setSingleChoiceItems(adapter, checkedItem, listener);
        }

        @Override
        public ThemedBuilder setTitle(int titleId) {
            return this.setTitle(this.getContext().getText(titleId));
        }

        @Override
        public ThemedBuilder setTitle(CharSequence title) {
            // Title area and title text share one visibility: null or empty text hides both,
            // anything else shows both.
            this.ensureView();

            View view = this.viewRef == null ? null : this.viewRef.get();
            // タイトルの設定
            if(view != null) {
                int titleVisibility = TextUtils.isEmpty(title) ? View.GONE : View.VISIBLE;
                View titleAreaView = view.findViewById(R.id.quatefen_dialog_alert_title_area);
                if(titleAreaView != null && titleAreaView.getVisibility() != titleVisibility) {
                    titleAreaView.setVisibility(titleVisibility);
                }

                View titleTextView = view.findViewById(android.R.id.title);
                if(titleTextView != null && titleTextView instanceof TextView) {
                    ((TextView)titleTextView).setVisibility(titleVisibility);
                    ((TextView)titleTextView).setText(title);
                }
            }
            return this;
        }

        @Override
        public ThemedBuilder setView(View customView) {
            // Same rules as the dialog's setView: the caller's view replaces the contents of the
            // custom container, a layout without a ViewGroup there throws, and a cleared frame
            // makes the caller's view the frame itself.
            this.ensureView();

            View currentView = this.viewRef == null ? null : this.viewRef.get();
            // 外枠内に呼び出し元のviewを格納する
            if(currentView != null) {
                View customViewWrapper = currentView.findViewById(android.R.id.custom);
                if(customViewWrapper == null || !(customViewWrapper instanceof ViewGroup)) {
                    throw new RuntimeException("Invalid dialog layout.");
                }
                customViewWrapper.setVisibility(View.VISIBLE);
                ((ViewGroup)customViewWrapper).removeAllViews();
                ((ViewGroup)customViewWrapper).addView(customView);
            } else {
                // 外枠が未設定の場合は直接設定
                this.viewRef = new WeakReference<View>(customView);

                // 親クラスのメソッドを直接呼ぶ
                super.setView(customView);
            }
            return this;
        }

        @Override
        public ThemedBuilder setCancelable(boolean flag) {
            // The stored flag is read again in create() for touch-outside cancelling.
            this.cancelable = flag;
            return (ThemedBuilder)super.setCancelable(flag);
        }

        /**
         * Decides the body layout exactly as the dialog's onCreate does, then lets
         * AlertDialog.Builder build the dialog and replaces its content with the frame. Example:
         * setItems plus setMessage("Pick one") leaves the message visible, so the list is hidden
         * and the content areas show.
         */
        @Override
        public AlertDialog create() {
            View view = this.viewRef == null ? null : this.viewRef.get();

            // 本文領域
            if(view != null) {
                View messageView = view.findViewById(android.R.id.message);
                View customView = view.findViewById(android.R.id.custom);
                int messageViewVisible = messageView == null ? View.GONE : messageView.getVisibility();
                int customViewVisible = customView == null ? View.GONE : customView.getVisibility();

                // メッセージもカスタムビューも無い場合はコンテンツ領域ではなくリストとして扱う
                if(messageViewVisible != View.GONE || customViewVisible != View.GONE) {
                    View listView = view.findViewById(android.R.id.list);
                    if (listView != null) {
                        listView.setVisibility(View.GONE);
                    }
                    View topContent = view.findViewById(R.id.quatefen_dialog_alert_content_top);
                    if (topContent != null) {
                        topContent.setVisibility(View.VISIBLE);
                    }
                    View bottomContent = view.findViewById(R.id.quatefen_dialog_alert_content_bottom);
                    if (bottomContent != null) {
                        bottomContent.setVisibility(View.VISIBLE);
                    }
                }
            }

            // super.create() applies the parameters stored by the pass-through setters, such as
            // the cancel and key listeners and the cancelable flag.
            AlertDialog dialog = super.create();


            // Touch-outside cancelling follows the same flag as back-key cancelling.
            dialog.setCanceledOnTouchOutside(this.cancelable);
            // From here on, button and list clicks reach this dialog and can dismiss it.
            this.dialogRef = new WeakReference<Dialog>(dialog);
            if(view != null) {
                // Without a frame, the dialog keeps the content AlertDialog.Builder set up; with
                // one, it is installed with zero spacing.
                dialog.setView(view, 0, 0, 0, 0);
            }
            dialog.getWindow().setBackgroundDrawableResource(CalendarCellLayoutIds.calendarCellLayout);

            return dialog;
        }
    }

    /**
     * 選択リスト用の配列アダプタ
     * @param <T>
     */
    public static class ThemedArrayAdapter<T> extends ArrayAdapter<T> {
        /**
         * Row layout used by getView, fixed at construction.
         */
        private int itemResId;
        private LayoutInflater inflater = null;
        /**
         * Stays 0 in this class, so every row's root view must itself be a TextView.
         */
        private int textViewResId = 0;
        /**
         * Stays 0 until setDropDownViewResource is called; getDropDownView inflates this id.
         */
        private int dropDownResId = 0;

        public ThemedArrayAdapter(Context context, int resource, T[] objects) {
            // Passes 0 as the text view id and wraps objects with Arrays.asList, a fixed-size list
            // backed by the array, so the item count cannot change through add or remove.
            super(context, resource, 0, Arrays.asList(objects));
            itemResId = resource;
        }

        @Override
        public void setDropDownViewResource(int resource) {
            // Records the id for getDropDownView as well as passing it to ArrayAdapter.
            super.setDropDownViewResource(resource);
            dropDownResId = resource;
        }

        /**
         * Builds or rebinds one row from resource: inflates only when there is no recycled view,
         * binds the item text, reapplies theme styling on every call, and swaps the check mark on
         * CheckedTextView rows according to the list's choice mode.
         */
        private View createItemView(int position, View convertView, ViewGroup parent, int resource) {
            if (inflater == null) {
                inflater = LayoutInflater.from(getContext());
            }
            View view;
            TextView text;

            if (convertView == null) {
                view = inflater.inflate(resource, parent, false);
                // The minimum height of 64 dp is converted to pixels through the theme layout and
                // rounded; a conversion giving 127.6 yields 128 px. Recycled views keep the height
                // set when they were inflated.
                final int min = Math.round(ThemeManager.getInstance().getLayout().dpToPx(64.0F));
                view.setMinimumHeight(min);
            } else {
                view = convertView;
            }

            try {
                if (textViewResId == 0) {
                    // If no custom field is assigned, assume the whole resource is a TextView
                    text = (TextView) view;
                } else {
                    // Otherwise, find the TextView field within the layout
                    text = (TextView) view.findViewById(textViewResId);
                }
            } catch (ClassCastException e) {
                // A root that is not a TextView is reported as IllegalStateException with the cast
                // failure as its cause.
                Log.e("ArrayAdapter", "You must supply a resource ID for a TextView");
                throw new IllegalStateException(
                        "ArrayAdapter requires the resource ID to be a TextView", e);
            }

            T item = getItem(position);
            // CharSequence items are set directly so their spans survive; other items use
            // toString, which requires a non-null item.
            if (item instanceof CharSequence) {
                text.setText((CharSequence)item);
            } else {
                text.setText(item.toString());
            }

            // テーマの適用
            final ThemeController controller = ThemeManager.getInstance().getController();
            // Scaling runs on every bind, so recycled rows are rescaled by the current controller
            // each time.
            ViewScaler.scaleViewWithSpec(view, controller);
            // Text views that implement ChangeListener get no colour or font here; only other text
            // views receive the static theme values below.
            if(text instanceof ChangeListener) {
                // 動的テーマ
            } else {
                // 静的テーマ
                final ColorSet colors = controller.getTheme();
                final Typeface typeface = controller.getTypeface();
                final FontInfo fontInfo = controller.getFontSet();
                // タイトルおよびスペックの適用
                final boolean includeFontPadding = false;
                text.setIncludeFontPadding(includeFontPadding);
                text.setTypeface(typeface);
                text.getPaint().setSubpixelText(true);
                if(fontInfo != null) {
                    text.getPaint().setFakeBoldText(fontInfo.bold);
                }
                // Row text takes the title colour from the theme's ColorSet.
                text.setTextColor(colors.title_color.intValue());
            }

            // チェックボックスなら選択アイコンを置き換える
            if(text instanceof CheckedTextView) {
                // 選択リスト用の選択アイコンを取得
                Context context = this.getContext();
                // Check mark replacement needs the parent to be a ListView, because the choice
                // mode comes from it; with CHOICE_MODE_NONE or any unlisted mode the row keeps its
                // own drawable. A new drawable is created on each bind.
                if(parent instanceof  ListView) {
                    ListView listView = ((ListView)parent);
                    switch (listView.getChoiceMode()) {
                        case ListView.CHOICE_MODE_NONE:
                            // fall through
                        default:
                            break;
                        case ListView.CHOICE_MODE_SINGLE: {
                            Drawable icon = EventDrawables.createDefaultToggleDrawable(context);
                            ((CheckedTextView)text).setCheckMarkDrawable(icon);
                            break;
                        }
                        case ListView.CHOICE_MODE_MULTIPLE:
                            // fall through
                        case ListView.CHOICE_MODE_MULTIPLE_MODAL: {
                            Drawable icon = EventDrawables.createDefaultPlainDrawable(context);
                            ((CheckedTextView)text).setCheckMarkDrawable(icon);
                            break;
                        }
                    }
                }
            }

            return view;
        }

        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            // Uses dropDownResId, which is 0 unless setDropDownViewResource was called.
            return this.createItemView(position, convertView, parent, dropDownResId);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Uses the layout given to the constructor.
            return this.createItemView(position, convertView, parent, itemResId);
        }
    }
}
