/*
 * A ViewPager whose swiping can be turned off by a flag or vetoed by a listener, and whose height
 * can come from an adapter. The flag comes from XML or a setter and survives instance-state save
 * and restore; the listener does not. Both touch methods return false while swiping is blocked.
 * onMeasure measures normally and then, for an ItemCounter adapter, measures again with an exact
 * height taken from count() or from a child. onChanged2 is empty.
 */
package com.quatefen.sdk_ui.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import calendar2.CalendarStyleables;

import com.quatefen.sdk_ui.util.IViewInstanceState.ViewSavedState;

import app.astro.ChangeListener;
import app.theme.ThemeController;

import app.util.ParcelUtils;

/**
 * テーマ対応 ViewPager
 */
public class JViewPager extends ViewPager implements ChangeListener {

    /** スワイプの無効化 */
    private boolean disableSwipe = false;
    /** スワイプ許可リスナー */
    private SwipeListener swipeListener = null;

    public JViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    protected void init(Context context, AttributeSet attrs) {
        readAttributes(context, attrs);
    }

    /**
     * A null attrs leaves swiping enabled; the TypedArray is recycled in finally.
     */
    protected void readAttributes(final Context context, final AttributeSet attrs) {
        if(attrs == null) {
            return;
        }
        TypedArray ta = null;
        try {
            ta = context.obtainStyledAttributes(attrs, CalendarStyleables.styleableCalendarHighlight);

            this.disableSwipe = ta.getBoolean(CalendarStyleables.viewPagerDisableSwipeIndex, false);

        } finally {
            if(ta != null) {
                ta.recycle();
            }
        }
    }

    @Override
    public void onChanged2(ThemeController controller) {

    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // Returning false here lets touches pass to the child pages instead of starting a drag.
        if(disableSwipe) {
            return false;
        }

        // スワイプ制御中か
        if (swipeListener != null && !swipeListener.canSwipe()) {
            return false;
        }

        return super.onInterceptTouchEvent(event);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        // The first measurement gives the width and a fallback height; the layout is refined only
        // when there are children and the adapter implements ItemCounter.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        if (getChildCount() > 0) {
            // アダプタが子のサイズを提供する場合のみ再測定する
            PagerAdapter adapter = getAdapter();
            if(!(adapter instanceof ItemCounter)) {
                return;
            }

            int width = getMeasuredWidth();
            int height = 0;

            // アダプタから、子のサイズを取得
            int count = ((ItemCounter)adapter).count();
            // A negative count keeps the measured height, while zero or more is used directly as
            // the height in pixels. Example: 300 gives an exact height of 300, and -1 keeps the
            // first pass's height.
            if(count < 0) {
                height = getMeasuredHeight();
            } else {
                height = count;
            }

            // With no usable height and a wrap_content layout height, the height is taken from a
            // child whose top plus left is 0; if several match, the last one wins.
            if(height <= 0 && getLayoutParams().height == ViewGroup.LayoutParams.WRAP_CONTENT) {
                for(int j = 0; j < getChildCount(); j++) {
                    View child = getChildAt(j);
                    int hight = child.getTop();
                    int wwight = child.getLeft();
                    int pos = hight + wwight;
                    if(pos == 0) {
                        height = child.getMeasuredHeight();
                    }
                }
            }

            // 測定作業
            heightMeasureSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
            widthMeasureSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);

            super.onMeasure(	widthMeasureSpec,
                                heightMeasureSpec);
        }

    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning false here leaves the event unconsumed, so no page drag or fling happens.
        if(disableSwipe) {
            return false;
        }

        // スワイプ制御中か
        if (swipeListener != null && !swipeListener.canSwipe()) {
            return false;
        }

        return super.onTouchEvent(event);
    }

    @Override
    public void onRestoreInstanceState(Parcelable state) {
        // A state of any other type goes straight to the superclass.
        if(!(state instanceof SavedState)) {
            super.onRestoreInstanceState(state);
            return;
        }
        SavedState savedState = (SavedState) state;
        super.onRestoreInstanceState(savedState.getSuperState());
        this.disableSwipe = savedState.disableSwipe;
    }

    @Override
    public Parcelable onSaveInstanceState() {
        Parcelable superState = super.onSaveInstanceState();
        SavedState savedState = new SavedState(superState);
        savedState.disableSwipe = this.disableSwipe;
        return savedState;
    }

    public void setDisableSwipe(boolean disableSwipe) {
        // Takes effect on the next touch event; a drag already in progress is not stopped here.
        this.disableSwipe = disableSwipe;
    }

    /* アクセサ */

    public void setSwipeListener(SwipeListener swipeListener) {
        // A null listener removes the veto, so only the disable flag then decides.
        this.swipeListener = swipeListener;
    }

    /**
     * スワイプ許可リスナー
     */
    public interface SwipeListener {
        /**スワイプ可能かどうか*/
        boolean canSwipe();
    }

    /**
     * 保存状態
     */
    protected static class SavedState extends ViewSavedState {

        public boolean disableSwipe;

        SavedState(Parcelable superState) {
            super(superState);
        }

        SavedState(Parcel in) {
            super(in, SavedState.class.getClassLoader());
        }

        @Override
        protected void readExtra(Parcel in) {
            // A missing value reads as false, so swiping is allowed.
            disableSwipe = ParcelUtils.readBoolean(in, false);
        }

        @Override
        protected void writeExtra(Parcel dest, int flags) {
            ParcelUtils.writeBooleanObject(dest, disableSwipe);
        }

        public static final Creator<SavedState> CREATOR = new Creator<SavedState>() {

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
