/*
 * Acts as a compact Spinner: it shows only the selected adapter item, centred inside its padding,
 * and opens a themed list dialog on a single tap. A GestureDetector turns touches into
 * onSingleTapUp, which calls showPromptDialog. Picking a row calls onClick, which notifies the
 * OnItemSelectedListener and stores the new position through setSelection. Selection changes and
 * adapter data changes, including those raised by theme changes, end in requestLayout. onLayout
 * then calls layoutSelectedItem, which measures with the specs saved in onMeasure and rebuilds the
 * single child. The selected position and whether the dialog was open survive configuration
 * changes.
 */
package com.quatefen.sdk_ui.widget;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.TypedArray;
import android.database.DataSetObserver;
import android.graphics.Rect;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;
import android.widget.SpinnerAdapter;

import calendar2.CalendarHeaderLayoutIds;
import calendar2.CalendarStyleables;

import com.quatefen.sdk_ui.dialog.ThemedAlertDialog;
import com.quatefen.sdk_ui.util.IViewInstanceState.ViewSavedState;

import app.icon.ButtonDrawable;
import app.icon.EventDrawables;
import app.astro.ChangeListener;
import app.theme.ThemeController;
import app.theme.ThemeManager;
import app.util.BuildConfigReader;
import app.util.ParcelUtils;

import java.lang.ref.WeakReference;

/**
 * Option付きボタンです。
 * <p>{@link ChangeListener}をサポートします。</p>
 * <p>ボタン形態の選択リストウィジェットです。<br/>
 * 簡易的な{@link android.widget.Spinner}として動作します。
 * </p>
 */
public class JOptionButton extends AdapterView<SpinnerAdapter> implements ChangeListener,
        GestureDetector.OnGestureListener, DialogInterface.OnClickListener {
    /** for Log recording */
    private static final String TAG = JOptionButton.class.getSimpleName();

    /**
     * Holds the adapter, the observer registered on it, and the same adapter cast to ListAdapter
     * for the dialog list; the cast stays null when the adapter is not a ListAdapter.
     */
    private SpinnerAdapter adapter;
    private DataSetObserver adapterObserver;
    private ListAdapter listAdapter;

    /** 最低パディング幅（左） */
    private int minPaddingLeft = 0;
    /** 最低パディング幅（上） */
    private int minPaddingTop = 0;
    /** 最低パディング幅（右） */
    private int minPaddingRight = 0;
    /** 最低パディング幅（下） */
    private int minPaddingBottom = 0;
    /** パディング幅 */
    private final Rect padding = new Rect();

    /**
     * Measure specs saved by onMeasure and reused by measureAndLayoutChild, so a layout pass
     * relies on an earlier measure pass.
     */
    private int measuredHeightSpec;
    private int measuredWidthSpec;

    private GestureDetector gestureDetector;

    private OnItemSelectedListener itemSelectedListener;

    /**
     * The dialog last built by showPromptDialog; it is kept so taps, state saving and detaching
     * can test isShowing.
     */
    private AlertDialog dialog;
    private CharSequence prompt;

    /**
     * Any int can arrive through setSelection; only layoutSelectedItem clamps it into the adapter
     * range.
     */
    private int selectedPosition = AdapterView.INVALID_POSITION;

    public JOptionButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // Reading attributes, the focus flags, the gesture detector and the first themed
        // background are all set up in initOption.
        initOption(context, attrs, defStyle);
    }

    /**
     * ビューの作成を行います。
     *
     * @param position レイアウトされるデータの位置
     * @param addToLayout レイアウトとして加える場合は true。すでにレイアウト済み、またはレイアウトに加えたくない場合は false。
     * @return 指定されたインデックス位置のデータを表す View。
     */
    private View getItemView(int position, boolean addToLayout) {
        // Passes null as convertView, so a new item view is built each time instead of recycling
        // the previous child.
        View child = this.adapter.getView(position, null, this);
        measureAndLayoutChild(child, addToLayout);
        return child;
    }

    /**
     * 子ビューをセットアップします。
     *
     * @param child セットアップする子
     * @param addToLayout レイアウトとして加える場合は true。すでにレイアウト済みの場合は false。<br/>
     *                レイアウトとして加える場合は、子にセットアップする必要のあるレイアウトを確認します （リサイクルされたビューのパラメーターがまだ更新されていない場合があります）。
     */
    private void measureAndLayoutChild(View child, boolean addToLayout) {
        ViewGroup.LayoutParams params = child.getLayoutParams();
        // A view from the adapter with no layout params gets the default ones.
        if(params == null) {
            params = this.generateDefaultLayoutParams();
        }

        if(addToLayout) {
            this.addViewInLayout(child, 0, params);
        }

        // Copies this view's focus onto the child as its selected state.
        child.setSelected(hasFocus());

        // Child specs take the specs saved in onMeasure, subtract the effective padding and apply
        // the child's requested height and width.
        int childHeightSpec = ViewGroup.getChildMeasureSpec(
                this.measuredHeightSpec,
                this.padding.top + this.padding.bottom,
                params.height);
        int childWidthSpec = ViewGroup.getChildMeasureSpec(
                this.measuredWidthSpec,
                this.padding.left + this.padding.right,
                params.width);
        child.measure(childWidthSpec, childHeightSpec);

        // Centres vertically inside the padding: with a measured height of 48, top and bottom
        // padding of 4 and a 20 px child, top is 4 + (48 - 8 - 20) / 2 = 14 and bottom is 34.
        int childTop = this.padding.top + (getMeasuredHeight() -
                this.padding.bottom - this.padding.top - child.getMeasuredHeight()) / 2;
        int childBottom = childTop + child.getMeasuredHeight();

        int width = child.getMeasuredWidth();
        // The child starts at x 0 here; layoutSelectedItem moves it to the centre afterwards with
        // offsetLeftAndRight.
        int childLeft = 0;
        int childRight = childLeft + width;

        child.layout(childLeft, childTop, childRight, childBottom);
    }

    /**
     * View初期化時の属性処理。
     * @param context コンテキスト
     * @param attrs 属性情報
     * @param defStyle デフォルトスタイル
     */
    protected void initOption(Context context, AttributeSet attrs, int defStyle) {
        // 属性の処理
        readAttributes(context, attrs);

        // デフォルトフォーカス受付
        this.setFocusable(true);
        // タッチモードにおけるフォーカス受付
        this.setFocusableInTouchMode(true);

        // 自身で描画する
        setWillNotDraw(false);

        // タッチイベント
        this.gestureDetector = new GestureDetector(context, this, getHandler());

        // 状態を更新
        onChanged2(ThemeManager.getInstance().getController());
    }

    /**
     * 子ビューのレイアウトを作成します。
     * <p>レイアウト対象は常に現在の選択位置です。</p>
     *
     * @param selectedPosition 未使用
     * @param addToLayout 未使用
     */
    void layoutSelectedItem(int selectedPosition, boolean addToLayout) {
        // The width comes from the current frame, so this must run after the frame is set, as it
        // does from onLayout.
        int left = padding.left;
        int width = getRight() - getLeft();
        int availableWidth = width - padding.left - padding.right;

        final int count = this.adapter == null ? 0 : this.adapter.getCount();
        // A missing or empty adapter removes the child and resets the selection to
        // INVALID_POSITION.
        if(count == 0) {
            clearChildren();
            return;
        }

        // Clamps the stored selection and keeps the result: with 5 items, -1 becomes 0 and 7
        // becomes 4.
        if(this.selectedPosition < 0) {
            this.selectedPosition = 0;
        } else if(this.selectedPosition >= count) {
            this.selectedPosition = count - 1;
        }

        // The parameter is overwritten, so the item laid out is always the stored selection,
        // whatever the caller passed.
        selectedPosition = this.selectedPosition;

        // 全てのビューを削除
        removeAllViewsInLayout();

        if(this.adapter != null) {
            // The single child is rebuilt from the adapter on every layout; the previous one was
            // removed just above.
            View sel = getItemView(selectedPosition, true);

            // 中央に配置
            int childWidth = sel.getMeasuredWidth();
            // Centres horizontally: with width 200, left and right padding of 10 and an 80 px
            // child, the offset is 10 + 90 - 40 = 60, so the child spans 60 to 140.
            sel.offsetLeftAndRight(left + (availableWidth / 2) - (childWidth / 2));
        }

        invalidate();
    }

    /**
     * 属性の処理を行います。
     *
     * @param context コンテキスト
     * @param attrs 属性の定義対象
     */
    protected void readAttributes(Context context, AttributeSet attrs) {
        // 属性がなければ処理しない
        if(attrs == null) {
            // Without attributes the prompt stays null and the dialog opens with no title.
            return;
        }
        // 属性の定義
        int[] attributes = CalendarStyleables.styleableCalendarBadge;
        TypedArray a = null;
        try {
            // 属性の読み込みを行う
            a = context.obtainStyledAttributes(attrs, attributes);
            // The TypedArray is recycled in the finally block even if reading fails.
            prompt = a.getString(CalendarStyleables.attrIndexPrompt);
        } finally {
            if(a != null) {
                a.recycle();
            }
        }
    }

    void clearChildren() {
        // 空にする
        removeAllViewsInLayout();
        // ポジションをリセット
        this.selectedPosition = INVALID_POSITION;
        // 再描画
        invalidate();
    }

    /**
     * 選択中のViewを取得します。
     * @return 選択中のView
     */
    @Override
    public View getSelectedView() {
        // アダプタがnullまたは位置が範囲外の場合はnull
        if (this.adapter == null ||
                this.selectedPosition < 0 || this.selectedPosition >= this.adapter.getCount()) {
            // Returns a new view from the adapter with no parent, not the child that is laid out.
            return null;
        }

        return this.adapter.getView(this.selectedPosition, null, null);
    }

    /**
     * 選択項目を取得します。
     * @return 選択項目
     */
    @Override
    public Object getSelectedItem() {
        // Uses the same range check as getSelectedView, so an out-of-range value set through
        // setSelection gives null until a layout clamps it.
        if (this.adapter == null ||
                this.selectedPosition < 0 || this.selectedPosition >= this.adapter.getCount()) {
            return null;
        }

        return this.adapter.getItem(this.selectedPosition);
    }

    /**
     * Promptダイアログを表示します。
     */
    public void showPromptDialog() {
        ThemedAlertDialog.ThemedBuilder builder = new ThemedAlertDialog.ThemedBuilder(
                this.getContext());
        // A null or empty prompt gives a dialog without a title, and a missing ListAdapter gives
        // one without rows.
        if (!TextUtils.isEmpty(this.prompt)) {
            builder.setTitle(this.prompt);
        }
        if (this.listAdapter != null) {
            builder.setAdapter(this.listAdapter, this);
        }

        // The dialog is stored so later taps, state saving and detaching can see whether it is
        // still showing.
        this.dialog = builder.create();
        this.dialog.show();
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (this.itemSelectedListener != null)  {
            // The listener is called before setSelection stores the choice, so
            // getSelectedItemPosition inside the callback still returns the previous position.
            this.itemSelectedListener.onItemSelected(
                    this, this.adapter.getView(which, null, null), which, this.adapter.getItemId(which));
        }
        setSelection(which);
        dialog.dismiss();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // 画面から外れた場合、ダイアログがまだ表示中ならば閉じる
        if (this.dialog != null && this.dialog.isShowing()) {
            // A dialog still open when the view leaves the window is closed; a failure to dismiss
            // is logged only in debug builds and otherwise ignored.
            try {
                this.dialog.dismiss();
            } catch (Exception e) {
                if(BuildConfigReader.DEBUG) {
                    Log.w(TAG, "Failed to dismiss on popup dialog.", e);
                }
            }
        }
    }

    /**
     * サイズ変更を行います。
     *
     * @param changed サイズ変更時はtrue
     * @param l 親に対しての左辺
     * @param t 親に対しての上辺
     * @param r 親に対しての右辺
     * @param b 親に対しての底辺
     */
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        // layoutSelectedItem ignores both arguments and always lays out the stored selection.
        layoutSelectedItem(0, false);
    }

    /**
     * Viewサイズ測定イベント
     * @param widthMeasureSpec widthMeasureSpec の呼び出し
     * @param heightMeasureSpec heightMeasureSpec の呼び出し
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // Each effective padding side is the larger of the view padding and its minimum, and every
        // minimum starts at 0.
        this.padding.left = getPaddingLeft() > this.minPaddingLeft ? getPaddingLeft() : this.minPaddingLeft;
        this.padding.top = getPaddingTop() > this.minPaddingTop ? getPaddingTop() : this.minPaddingTop;
        this.padding.right = getPaddingRight() > this.minPaddingRight ? getPaddingRight() : this.minPaddingRight;
        this.padding.bottom = getPaddingBottom() > this.minPaddingBottom ? getPaddingBottom() : this.minPaddingBottom;

        // Kept for measureAndLayoutChild, which runs later from onLayout.
        this.measuredHeightSpec = heightMeasureSpec;
        this.measuredWidthSpec = widthMeasureSpec;
    }

    /**
     * 状態を復元します。
     * @param state 保存した状態
     */
    @Override
    public void onRestoreInstanceState(Parcelable state) {
        if(!(state instanceof SavedState)) {
            super.onRestoreInstanceState(state);
            return;
        }
        SavedState savedState = (SavedState)state;

        super.onRestoreInstanceState(savedState.getSuperState());

        // setSelection only stores the position and requests layout; the next layoutSelectedItem
        // clamps it.
        setSelection(savedState.selectedPosition);

        if(savedState.dialogShowing) {
            // A dialog that was open when state was saved is reopened at the next global layout,
            // once the view is back in a window.
            final ViewTreeObserver vto = getViewTreeObserver();
            if(vto != null) {
                // The listener reaches the button through a weak reference and does nothing if the
                // button has already been collected.
                final WeakReference<JOptionButton> weakRef = new WeakReference<JOptionButton>(this);
                vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        JOptionButton button = weakRef.get();
                        if(button != null) {
                            button.showPromptDialog();
                        }

                        // The listener removes itself after its first call, so the dialog is
                        // reopened only once.
                        ViewTreeObserver vto = getViewTreeObserver();
                        if(vto != null) {
                            vto.removeOnGlobalLayoutListener(this);
                        }
                    }
                });
            }
        }
    }

    /**
     * クラス固有の状態を保存します。
     * @return 状態を保持したParcelable
     */
    @Override
    public Parcelable onSaveInstanceState() {
        Parcelable state = super.onSaveInstanceState();
        SavedState savedState = new SavedState(state);

        // Records whether the dialog is showing so onRestoreInstanceState can reopen it.
        savedState.dialogShowing = this.dialog != null && this.dialog.isShowing();
        savedState.selectedPosition = this.selectedPosition;

        return savedState;
    }

    @Override
    public boolean onDown(MotionEvent e) {
        return false;
    }

    @Override
    public void onShowPress(MotionEvent e) {
        // NOP
    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        // 画面に表示中の場合は処理しない
        if (this.dialog != null && this.dialog.isShowing()) {
            // A tap while the dialog is open is ignored, so a second dialog is not stacked on the
            // first.
            return false;
        }

        this.showPromptDialog();

        return true;
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
                            float distanceY) {
        return false;
    }

    @Override
    public void onLongPress(MotionEvent e) {
        // NOP
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
                           float velocityY) {
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // 内部でGestureDetectorが反応した場合はキャンセルイベントを流す
        if(this.gestureDetector != null &&
                this.gestureDetector.onTouchEvent(ev)) {
            // When the detector consumes an event, a copy marked ACTION_CANCEL goes back through
            // onTouchEvent to reset the detector; the recursion relies on the detector returning
            // false for that cancel event.
            MotionEvent cancel = MotionEvent.obtain(ev);
            cancel.setAction(MotionEvent.ACTION_CANCEL);
            onTouchEvent(cancel);
            cancel.recycle();
        }
        // Always claims the event, so the view keeps getting the rest of the gesture and the
        // detector sees the up event that completes a tap.
        return true;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onChanged2(ThemeController theme) {
        // Rebuilds the themed background, then notifies a BaseAdapter so its observer requests
        // layout and the selected item view is rebuilt with the new theme.
        this.setBackgroundDrawable(EventDrawables.buildMarkDrawable(getContext(), theme,
                null, null, null, null, true, ButtonDrawable.ButtonStyle.Default, ButtonDrawable.CellType.None,
                false, false, false, false));
        SpinnerAdapter adapter = getAdapter();
        if(adapter instanceof BaseAdapter) {
            ((BaseAdapter) adapter).notifyDataSetChanged();
        }
    }

    /**
     * 選択項目を設定します。
     * @param position 設定する位置
     */
    @Override
    public void setSelection(int position) {
        // No range check here: the value is stored as is and clamped by the next layout pass.
        this.selectedPosition = position;
        requestLayout();
        invalidate();
    }

    @Override
    public SpinnerAdapter getAdapter() {
        return this.adapter;
    }

    @Override
    public void setAdapter(SpinnerAdapter adapter) {
        // An adapter whose view type count is not exactly 1 is rejected with
        // IllegalArgumentException; null is allowed, and the next layout then removes the child.
        if(adapter != null && adapter.getViewTypeCount() != 1) {
            throw new IllegalArgumentException(
                    "JOptionButton adapter view type count must be 1");
        }
        // The old adapter's observer is removed first, so later data changes on that adapter no
        // longer trigger layout here.
        if(this.adapter != null) {
            this.adapter.unregisterDataSetObserver(this.adapterObserver);
        }

        this.adapter = adapter;
        if(this.adapter instanceof ListAdapter) {
            this.listAdapter = (ListAdapter) this.adapter;
        } else {
            this.listAdapter = null;
        }
        if(this.adapter != null) {
            // Each adapter gets a new observer, so every change or invalidation it reports
            // requests a new layout.
            this.adapterObserver = new DataSetChangeObserver();
            this.adapter.registerDataSetObserver(this.adapterObserver);
        }
        requestLayout();
    }

    @Override
    public void setOnItemSelectedListener(OnItemSelectedListener listener) {
        this.itemSelectedListener = listener;
    }

    public JOptionButton(Context context, AttributeSet attrs) {
        this(context, attrs, CalendarHeaderLayoutIds.calendarHeaderLayout);
    }

    public CharSequence getPrompt() {
        return this.prompt;
    }

    public void setPrompt(CharSequence prompt) {
        this.prompt = prompt;
    }

    @Override
    public int getSelectedItemPosition() {
        return this.selectedPosition;
    }

    public int getSelection() {
        return this.selectedPosition;
    }

    /**
     * Turns adapter notifications into requestLayout, which leads to onLayout and a rebuilt
     * selected child.
     */
    private class DataSetChangeObserver extends DataSetObserver {
        @Override
        public void onChanged() {
            super.onChanged();
            JOptionButton.this.requestLayout();
        }

        @Override
        public void onInvalidated() {
            super.onInvalidated();
            JOptionButton.this.requestLayout();
        }
    }

    protected static class SavedState extends ViewSavedState {
        public static final Parcelable.Creator<SavedState> CREATOR
                = new Parcelable.Creator<SavedState>() {
            @Override
            public SavedState createFromParcel(Parcel in) {
                return new SavedState(in);
            }

            @Override
            public SavedState[] newArray(int size) {
                return new SavedState[size];
            }
        };

        int selectedPosition;
        boolean dialogShowing;

        SavedState(Parcelable superState) {
            super(superState);
        }

        /**
         * {@inheritDoc}
         */
        @Override
        protected void readExtra(Parcel in) {
            // Reads dialogShowing, then selectedPosition, matching the order in writeExtra;
            // missing values default to false and 0.
            this.dialogShowing = ParcelUtils.readBoolean(in, false);
            this.selectedPosition = ParcelUtils.readIntOrDefault(in, 0);
        }

        /**
         * {@inheritDoc}
         */
        @Override
        protected void writeExtra(Parcel dest, int flags) {
            ParcelUtils.writeBooleanObject(dest, this.dialogShowing);
            ParcelUtils.writeIntegerObject(dest, this.selectedPosition);
        }

        SavedState(Parcel in) {
            super(in, SavedState.class.getClassLoader());
        }
    }
}
