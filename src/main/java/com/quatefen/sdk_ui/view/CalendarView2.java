/*
 * Draws a month calendar page by page through a CalendarRenderer and keeps a float position whose
 * integer part picks the month and whose fraction is the horizontal scroll between two pages.
 * Touch input goes through a GestureDetector: drags shift the position by distance over width,
 * while flings and releases glide to a whole page with a SelectionView.AnimatedValue. Redraws are
 * requested by sending message 1 to a worker HandlerThread that exists only while the view is
 * attached; handleMessage then calls postInvalidate, and onDraw keeps an animation running by
 * queueing the next sampled position 1 ms later. Tapping a cell updates the selected cell and its
 * Julian day and notifies the listeners. State events reach the StateChangeListener on the main
 * thread as codes: 2 size changed, 3 refill replaced, 5 selected date changed, 6 animation ended
 * on a whole page.
 */
package com.quatefen.sdk_ui.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import androidx.core.view.GestureDetectorCompat;

import com.quatefen.sdk_ui.util.IViewInstanceState;

import java.lang.ref.WeakReference;
import java.util.Locale;

import app.astro.ChangeListener;
import app.theme.ThemeController;
import app.theme.ThemeManager;

import app.calendar.view.CalendarDate;
import app.calendar.view.CalendarDelegate;
import app.calendar.view.CalendarItem;
import app.calendar.view.CalendarLayout;
import app.calendar.view.CalendarRenderer;
import app.calendar.view.MonthItem;
import app.calendar.view.MonthLayout;

import app.util.AppUtils;
import app.util.BuildConfigReader;
import app.util.CompareUtils;
import app.util.ParcelUtils;
import app.util.TimeLogger;
import app.util.TzDateTime;

/**
 * カスタムドローイングで描画します。
 */
public class CalendarView2 extends View implements ChangeListener, Handler.Callback, SelectionView, SelectionHost, CalendarRenderer.AnimationListener {
    /**
     * Told the current month from onDraw, only while the view rests on a whole page and the refill
     * contains that month.
     */
    protected SelectionHost.CurrentPositionListener positionListener;
    private SelectionHost.StateChangeListener stateListener;

    private SelectionHost.CellClickListener cellClickListener;
    private SelectionHost.HeaderClickListener headerClickListener;

    /** 最後にクリックされたセル */
    private CalendarLayout clickSelection;

    /** カスタムドローイング用のRefill */
    private CalendarDelegate refill;

    /** 選択セル座標 */
    private CalendarLayout selection;

    /**
     * Last known drawing size, written both by onMeasure (from the refill) and onSizeChanged;
     * onSizeChanged compares against it to decide whether to post state 2.
     */
    private int refillWidth;
    private int refillHeight;
    /**
     * Integer part is the month position as used by MonthItem.fromFloat; a nonzero fraction means
     * the view is between two pages.
     */
    private float position;

    /**
     * Guarded by animationLock; readers test it without the lock as a fast check and test it again
     * inside the lock before use.
     */
    private SelectionView.AnimatedValue animation;
    private final Object animationLock = new Object();

    /**
     * Julian day under the selected cell; a change fires state 5, and onDraw uses it to move the
     * selection back onto the same day when the grid is redrawn.
     */
    private Integer lastDate;

    /** UIスレッドのハンドラ */
    private final Handler uiHandler = new Handler(Looper.getMainLooper(), this);

    /** 汎用メッセージハンドラ */
    private Handler workerHandler = null;

    /** 前回サイズの逆数 */
    private float inverseWidth;

    /** ジェスチャーリスナ */
    private final GestureListener gestureListener = new GestureListener();

    /** ジェスチャーディテクタ */
    private GestureDetectorCompat gestureDetector;

    /** 定期リフレッシュ要求済み */
    private boolean refreshRequested = false;

    /** 定期リフレッシュ中 */
    private boolean refreshInProgress = false;

    /**
     * {@inheritDoc}
     */
    public CalendarView2(Context context) {
        super(context);
        initView();
    }

    /**
     * {@inheritDoc}
     */
    public CalendarView2(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView();
    }

    /**
     * Viewの初期化を行います。
     */
    private void initView() {
        // Starts on the current month; onRestoreInstanceState can replace this position later.
        TzDateTime now = new TzDateTime();
        now.setNow();
        resetPosition(new MonthItem(now));
        setClickable(true);
        // Every touch event is passed to this detector after the view's own ACTION_DOWN /
        // ACTION_UP handling.
        gestureDetector = new GestureDetectorCompat(getContext(), gestureListener);
    }

    public void scrollBy(float deltaX, float deltaY) {
        // One full view width of drag moves one page: with width 1080, inverseWidth is about
        // 0.000926, so a distanceX of 540 adds 0.5.
        float newPosition = position + deltaX * inverseWidth;
        setPositionNow(newPosition);
    }

    public void moveTo(float position, float speed) {
        if (BuildConfigReader.DEBUG) {
            Log.d("CalendarView2", String.format("moveTo(%f, %f)", position, speed));
            android.util.Log.d("caldraw", String.format("moveTo(%f, %f)", position, speed));
        }

        // Clears the selected cell before the page moves, since the cell coordinates belong to the
        // page being left.
        setSelection(null);

        // The handler is copied to a local because onDetachedFromWindow can set the field to null
        // on another thread.
        Handler handler = workerHandler;
        if (handler != null) {
            final int delaymills;
            final Message message;
            // A nonzero speed starts an animation from this.position (the field, the current
            // value) to the position parameter (the target); a zero speed jumps there with a plain
            // redraw message.
            if (speed != 0) {
                delaymills = 1;
                message = handler.obtainMessage(2, new SelectionView.AnimatedValue(this.position, position, speed));
            } else {
                delaymills = 0;
                message =  handler.obtainMessage(1, position);
            }
            if (delaymills > 0) {
                handler.sendMessageDelayed(message, delaymills);
            } else {
                handler.sendMessage(message);
            }
        }
    }

    protected void postStateChanged(final int state) {
        // Posts state events that carry no extras.
        postFireStateChanged(state, null);
    }

    protected void postFireStateChanged(final int state, final Bundle extras) {
        if (BuildConfigReader.DEBUG) {
            Log.d("CalendarView2",
                    String.format("postFireStateChanged(%d, %s)", state, extras));
            android.util.Log.d("caldraw",
                    String.format("postFireStateChanged(%d, %s)", state, extras));
        }
        // Posting to the main looper makes the listener run on the UI thread whichever thread
        // called, but always after the current work there finishes.
        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                if (BuildConfigReader.DEBUG) {
                    Log.d("CalendarView2",
                            String.format("run postFireStateChanged(%d, %s)", state, extras));
                }
                fireStateChanged(state, extras);
            }
        });
    }

    /**
     * 状態変更をリスナに通知します。
     */
    protected void fireStateChanged(int state, Bundle extras) {
        // Runs on the caller's thread right away; setRefill and updateSelection use this direct
        // form.
        if (stateListener != null) {
            if (BuildConfigReader.DEBUG) {
                Log.d("CalendarView2",
                        String.format("fireStateChanged(%d, %s)", state, extras));
            }
            stateListener.onStateChanged(this, state, extras);
        }
    }

    /**
     * Parcels the month, day, selected cell and selected Julian day; readExtra must read fields in
     * exactly the order writeExtra writes them.
     */
    protected static class SavedState extends IViewInstanceState.ViewSavedState {
        public Integer year;
        public Integer month;
        public Integer day;
        public CalendarLayout selection;
        public Integer date;
        SavedState(Parcelable savedState) {
            super(savedState);
        }
        SavedState(Parcel in) {
            super(in, SavedState.class.getClassLoader());
        }
        @Override
        protected void readExtra(Parcel in) {
            // year, month and day use the IntegerObject helpers, the cell and date use the
            // IntegerNullable helpers; each read must pair with the same helper on write.
            this.year = ParcelUtils.readIntegerObject(in);
            this.month = ParcelUtils.readIntegerObject(in);
            this.day = ParcelUtils.readIntegerObject(in);

            Integer x = ParcelUtils.readIntegerNullable(in);
            Integer y = ParcelUtils.readIntegerNullable(in);
            // The selection is rebuilt only when both column and row were written, so a cell with
            // one missing coordinate comes back as null.
            if (x != null && y != null) {
                this.selection = new CalendarLayout(x, y);
            }

            this.date = ParcelUtils.readIntegerNullable(in);
        }
        @Override
        protected void writeExtra(Parcel out, int flags) {
            ParcelUtils.writeIntegerObject(out, this.year);
            ParcelUtils.writeIntegerObject(out, this.month);
            ParcelUtils.writeIntegerObject(out, this.day);

            // A null selection writes null for both coordinates, which readExtra turns back into a
            // null selection.
            ParcelUtils.writeIntegerNullable(out, this.selection == null ? null : this.selection.column);
            ParcelUtils.writeIntegerNullable(out, this.selection == null ? null : this.selection.row);

            ParcelUtils.writeIntegerNullable(out, this.date);
        }
        public static final Parcelable.Creator<SavedState> CREATOR = new Parcelable.Creator<SavedState>() {
            public SavedState createFromParcel(Parcel in) {
                return new SavedState(in);
            }
            public SavedState[] newArray(int size) {
                return new SavedState[size];
            }
        };
    }

    /**
     * 更新要求が発生したことを示すフラグをセットします。
     */
    private void requestRefresh() {
        this.refreshRequested = true;
    }

    /**
     * 更新処理が進行中であることをクリアします。
     */
    private void clearRefreshInProgress() {
        this.refreshInProgress = false;
    }

    /**
     * 更新要求が発生したことを示すフラグをクリアします。
     */
    private void clearRefreshRequest() {
        this.refreshRequested = false;
    }

    /**
     * 更新処理が進行中であることをマークします。
     */
    private void markRefreshInProgress() {
        this.refreshInProgress = true;
    }

    private boolean isRefreshInProgress() {
        return refreshInProgress;
    }

    private boolean isRefreshRequested() {
        return refreshRequested;
    }

    /**
     * 定期的な更新処理を設置します。
     * <p>更新処理はUIスレッドから非同期に行われるため、スケジューリング後にリンク解除が発生すると
     * {@link WeakReference#get()}がnullを返してメソッド内で処理が中断されます。
     * @param delay 次回更新の待ち時間(ミリ秒)
     */
    public void scheduleFrame(final long delay) {
        // Coalesces requests: while a run is pending, a second call only marks that another frame
        // is needed. Example: scheduleFrame(100) at t=0 posts a run; scheduleFrame(0) at t=50
        // marks in-progress; at t=100 the run refreshes, clears both flags and calls
        // scheduleFrame(0), giving a second refresh.
        if (isRefreshRequested()) {
            markRefreshInProgress();
        } else {
            requestRefresh();
            // The posted runnable holds the view only weakly, so a delayed frame does not keep a
            // discarded view alive.
            final WeakReference<CalendarView2> viewRef = new WeakReference<CalendarView2>(this);
            uiHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    CalendarView2 view = viewRef.get();
                    if (view == null) {
                        return;
                    }
                    view.refreshAll();
                    // The request flag is cleared after refreshAll, so calls made during the
                    // refresh are folded into the in-progress flag and give one more frame.
                    view.clearRefreshRequest();
                    if (view.isRefreshInProgress()) {
                        view.clearRefreshInProgress();
                        view.scheduleFrame(0);
                    }
                }
            }, delay);
        }
    }

    /**
     * Refillのリソースを解放します。
     */
    public void releaseRefill() {
        // Drops the refill's resources; called from onDetachedFromWindow.
        if (refill != null) {
            refill.reset();
        }
    }

    /**
     * 次回スクロール位置を計算します。
     */
    public void stepAnimation() {
        if (animation != null) {
            // Swaps in a copy of the animation and sends the value the original gives at the
            // current time as a redraw message; onTouchEvent calls this on ACTION_UP while
            // animating.
            synchronized (animationLock) {
                SelectionView.AnimatedValue oanimation = animation;
                if (oanimation != null) {
                    animation = oanimation.copy();
                    Handler handler = workerHandler;
                    if (handler != null) {
                        handler.sendMessage(handler.obtainMessage(1, oanimation.valueAt(System.currentTimeMillis())));
                    }
                }
            }
        }
    }

    @Override
    public void onAnimationStart(CalendarDelegate detach, float position, long duration) {
        // The renderer's animation start schedules a coalesced frame after the animation's
        // duration.
        scheduleFrame(duration);
    }

    @Override
    public void onAnimationUpdate(CalendarDelegate attach, float position) {
        // Each update asks for an immediate frame through the same path.
        onAnimationStart(attach, position, 0L);
    }

    @Override
    public void onAnimationEnd(CalendarDelegate attach, float position) {
        if (BuildConfigReader.DEBUG) {
            Log.d("CalendarView2",
                    "onDrawFinished send MESSAGE_START_DRAW[1]");
            android.util.Log.d("caldraw",
                    "onDrawFinished send MESSAGE_START_DRAW[1]");
        }
        // When the final page is the refill's selected item, a redraw is queued at the current
        // position.
        if (MonthItem.fromFloat(position).equals(attach.getSelectedItem())) {
            moveToCurrent();
        }
        // State 6 is posted only when the animation stops exactly on a whole page, not midway
        // between two.
        if ((position % 1) == 0) {
            postStateChanged(6);
        }
    }

    /**
     * UIスレッドで遅延実行します。 The runnable (a draw's retry) runs only while the view is attached:
     * once the screen is left, the fragment has shut down the draw executor it would submit to.
     */
    @Override
    public void postOnUiThread(final Runnable runnable, long delay) {
        uiHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (isAttachedToWindow()) {
                    runnable.run();
                }
            }
        }, delay);
    }

    /**
     * リソースを開放します。
     */
    @Override
    public void clear() {
        if (refill != null) {
            // Detaches the refill while keeping the reference, unlike releaseRefill which calls
            // reset.
            refill.onDetach();
        }
    }

    @Override
    public void setCurrentPosition(int julianDay) {
        // All days of one month give the same position, so this selects the month holding
        // julianDay.
        int position = positionOf(julianDay);
        // Sets the field directly without queueing a redraw; refreshAll at the end queues it.
        setPosition(position);
        CalendarDelegate refill = getRefill();
        if (refill instanceof CalendarRenderer) {
            ((CalendarRenderer) refill).releaseCache(position);
        }
        // Clears the cell without moving (setCurrent false); it fires state 5 only if a date was
        // selected.
        updateSelection(null, false, false);
        refreshAll();
    }

    /**
     * 全画像を再描画します(セルキャッシュを保持)。
     */
    public void refreshAll() {
        // Both flags false: no cache is cleared or recycled, only a redraw is queued.
        setFlags(false, false);
    }

    /**
     * Julian Dayからカレンダー座標へ変換します。
     * @param julianDay Julian Day
     * @return カレンダー座標
     */
    public int positionOf(int julianDay) {
        // Converts the Julian day to a date, then to its month item, and returns that month's
        // position.
        TzDateTime time = new TzDateTime(julianDay);
        MonthItem target = new MonthItem(time);
        return target.getPosition();
    }

    /**
     * 1:再描画、2:スクロールアニメーション開始、3:クリック(再描画)
     */
    @Override
    public boolean handleMessage(Message message) {
        // Runs on both the UI handler and the worker handler, since both were built with this view
        // as their callback.
        switch (message.what) {
        case 3:
            // Case 3 (a click) has no break and falls through into case 1, so a click redraws the
            // same way.
            message.obj = getPosition();
        case 1:
            // postInvalidate is callable from the worker thread; drawing is skipped until the view
            // has a measured size.
            if (getMeasuredWidth() > 0 && getMeasuredHeight() > 0) {
                postInvalidate();
            } else {
                if (BuildConfigReader.DEBUG) {
                    android.util.Log.d("CalendarView2",
                            "skiped to draw: view size is indefinite.");
                }
            }
            break;
        case 2:
            float newPosition;
            synchronized (animationLock) {
                // Stores the new animation under the lock so onDraw and stepAnimation see it
                // whole, then samples it 1 ms ahead for the first frame.
                animation = (SelectionView.AnimatedValue) message.obj;
                newPosition = animation.valueAt(System.currentTimeMillis() + 1);

            }
            setSelection(null);
            // setPositionNow queues message 1, which leads to onDraw, where later frames of the
            // animation are produced.
            setPositionNow(newPosition);
            break;
        }
        // Returning false also lets the Handler's own handleMessage see the message.
        return false;
    }

    /**
     * 位置を設定します。
     */
    public void setPosition(float position) {
        this.position = position;
    }

    public void setPositionDelayed(float position, int delay) {
        // The field is updated at once; the drawing catches up when message 1 is handled.
        this.position = position;
        Handler handler = workerHandler;
        if (handler != null) {
            Message message = handler.obtainMessage(1, 0, 0, position);
            // Pending redraws are dropped so only the newest position is drawn; the new message is
            // not yet queued, so it is not removed.
            handler.removeMessages(1);
            if (delay > 0) {
                handler.sendMessageDelayed(message, delay);
            } else {
                handler.sendMessage(message);
            }
        }
    }


    public void setPositionNow(float position) {
        setPositionDelayed(position, 0);
    }

    /**
     * 位置を設定します。
     */
    private void resetPosition(CalendarItem date) {
        // Used at construction and on restore; like setPosition it queues no redraw.
        this.position = date.getPosition();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (BuildConfigReader.DEBUG) {
            android.util.Log.d("CalendarView2", "onAttachedToWindow");
        }
        // Double-checked under the view's monitor so one worker thread and handler are created per
        // attach.
        if (workerHandler == null) {
            synchronized (this) {
                if (workerHandler == null) {
                    HandlerThread jobThread = new HandlerThread("CalendarView2:message");
                    // The uncaught-exception handler is installed before start so it covers the
                    // thread's whole run.
                    AppUtils.installUncaughtHandler(getContext(), jobThread);
                    jobThread.start();
                    // The worker handler uses this view as its callback, so its messages go to
                    // handleMessage.
                    workerHandler = new Handler(jobThread.getLooper(), this);
                }
            }
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (BuildConfigReader.DEBUG) {
            android.util.Log.d("CalendarView2", "onDetachedFromWindow");
        }
        if (workerHandler != null) {
            synchronized (this) {
                // The thread is taken from the handler's looper before the field is nulled.
                Thread jobThread = workerHandler.getLooper().getThread();
                // Nulling the field first makes later callers, which copy it to a local and check
                // for null, stop sending messages.
                workerHandler = null;
                if (jobThread instanceof HandlerThread) {
                    ((HandlerThread) jobThread).quitSafely();
                } else {
                    jobThread.interrupt();
                }
            }
        }
        // The next attach will create a new worker thread; the refill is reset here.
        releaseRefill();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        CalendarLayout selection = getSelection();
        if (refill instanceof CalendarRenderer) {
            final float position = this.position;
            final CalendarItem currentItem = MonthItem.fromFloat(position);
            // A fractional position means the page is mid-scroll; listeners and theme selection
            // are only updated on a whole page.
            boolean scrolling = (position % 1) != 0;
            if (!scrolling) {
                // Passes the refill's state provider and the resting month's year, month and tag
                // to the theme manager.
                ThemeManager.getInstance().setSelection(refill.getStateProvider(), currentItem.getYear(), currentItem.getMonth(), currentItem.getTag());
                if (refill.containsItem(currentItem)) {
                    if (positionListener != null) {
                        positionListener.onPositionChanged(currentItem);
                    }
                }
            }
            // Draw failures are caught so one bad frame does not crash the UI; they are only
            // logged in debug builds.
            try {
                ((CalendarRenderer) refill).setLayout(selection);
                ((CalendarRenderer) refill).drawPage(getContext(), canvas, position, MonthItem.fromFloat(position), this);
            } catch (Exception e) {
                if (BuildConfigReader.DEBUG) {
                    Log.e("CalendarView2", "Failed to draw canvas", e);
                }
            }
            // A grid drawn anew (another week start) can put another day under the selected cell:
            // the cell moves back to the selected day, which the day list shows.
            MonthLayout month = scrolling || selection == null || lastDate == null ? null : ((CalendarRenderer) refill).getPage(currentItem);
            // findCell finds where lastDate now sits; invalidate draws once more with the moved
            // cell.
            if (month != null && !lastDate.equals(month.julianAt(selection.column, selection.row))) {
                this.selection = month.findCell(lastDate);
                invalidate();
            }

            Float newPosition = null;
            // Samples the animation for the next frame; once the animation reports isAtTarget it
            // is dropped, which ends the frame loop.
            if (animation != null) {
                synchronized (animationLock) {
                    newPosition = null;
                    if (animation != null) {
                        if (!animation.isFinished()) {
                            newPosition = animation.valueAt(System.currentTimeMillis());
                        }
                        if (animation.isAtTarget()) {
                            animation = null;
                        }
                    }
                }
                if (newPosition != null) {
                    // Queueing the next position 1 ms later makes the worker post another
                    // invalidate, so onDraw keeps driving the animation until it ends.
                    setPositionDelayed(newPosition, 1);
                    if (BuildConfigReader.DEBUG) {
                        android.util.Log.d("caldraw",
                                        "newPosition:" + newPosition);
                    }
                }
            }
        } else if (refill == null) {
            if (BuildConfigReader.DEBUG) {
                android.util.Log.d("CalendarView2",
                        "skiped to draw: refill is null");
            }
        }
    }

    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {
        if (BuildConfigReader.DEBUG) {
            android.util.Log.d("CalendarView2",
                    String.format("onMeasure(%d[%d], %d[%d])",
                        MeasureSpec.getSize(widthSpec),
                        MeasureSpec.getMode(widthSpec),
                        MeasureSpec.getSize(heightSpec),
                        MeasureSpec.getMode(heightSpec)));
        }
        CalendarDelegate refill = this.refill;
        if (refill != null) {
            if (BuildConfigReader.DEBUG) {
                android.util.Log.d("CalendarView2",
                        "measuring the refill's size");
            }
            int refillSpecWidthMode = MeasureSpec.getMode(widthSpec);
            int refillSpecHeightMode = MeasureSpec.getMode(heightSpec);
            // The refill lays itself out for the spec sizes, whatever their modes, and then
            // dictates the view's size.
            refill.layoutFor(getContext(),
                    MeasureSpec.getSize(widthSpec),
                    MeasureSpec.getSize(heightSpec));
            if (BuildConfigReader.DEBUG) {
                android.util.Log.d("CalendarView2",
                        "refw:" + refill.getStartIndex() + " refh:" + refill.getCount());
            }
            // getStartIndex() serves as the measured width and getCount() as the measured height.
            setMeasuredDimension(refill.getStartIndex(), refill.getCount());
            this.refillWidth = refill.getStartIndex();
            this.refillHeight = refill.getCount();

            // Width in pages per pixel for scrollBy; it is refreshed on every measure with a
            // refill.
            inverseWidth = (1f / refill.getStartIndex());
        } else {
            setMeasuredDimension(MeasureSpec.getSize(widthSpec), MeasureSpec.getSize(heightSpec));
        }
    }

    @Override
    protected void onRestoreInstanceState(Parcelable savedState) {
        // Foreign states go straight to the superclass; only this class's SavedState restores
        // calendar data.
        if (!(savedState instanceof SavedState)) {
            super.onRestoreInstanceState(savedState);
            return;
        }

        SavedState ss = (SavedState) savedState;
        super.onRestoreInstanceState(ss.getSuperState());

        CalendarItem date;
        // A full date restores to that day, year and month alone to that month, anything else to
        // the current month.
        if (ss.year != null && ss.month != null && ss.day != null) {
            date = new CalendarDate(ss.year, ss.month, ss.day);
        } else if (ss.year != null && ss.month != null) {
            date = new MonthItem(ss.year, ss.month);
        } else {
            TzDateTime now = new TzDateTime();
            now.setNow();
            date = new MonthItem(now);
        }
        resetPosition(date);
        // The cell and Julian day come back together so onDraw can match them against the redrawn
        // grid.
        this.selection = ss.selection;
        this.lastDate = ss.date;
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        Parcelable state = super.onSaveInstanceState();
        SavedState ss = new SavedState(state);
        // Without a refill no date is saved, and restore falls back to the current month.
        CalendarItem date = refill == null ? null : refill.getSelectedItem();
        // Each field is kept only when the matching isMonthBased, isDayBased or isWeekBased test
        // on the item passes, else null.
        ss.year = date != null && date.isMonthBased() ? date.getYear() : null;
        ss.month = date != null && date.isDayBased() ? date.getMonth() : null;
        ss.day = date != null && date.isWeekBased() ? date.getDay() : null;
        ss.selection = getSelection();
        ss.date = this.lastDate;
        return ss;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (BuildConfigReader.DEBUG) {
            android.util.Log.d("CalendarView2",
                    String.format(Locale.US, "onSizeChanged(%d, %d, %d, %d)", w, h, oldw, oldh));
        }

        // If onMeasure already recorded the refill's size and the view got exactly that size, no
        // state 2 event is posted.
        if (refillWidth == w && refillHeight == h) {
            // 前回と変化なし
            if (BuildConfigReader.DEBUG) {
                android.util.Log.d("CalendarView2", "view not Changed");
            }
        } else {
            refillWidth = w;
            refillHeight = h;
            // Listeners receive the new size under the keys "width" and "height".
            Bundle extras = new Bundle();
            extras.putInt("width", w);
            extras.putInt("height", h);
            postFireStateChanged(2, extras);
        }
        // The refill is laid out again for the actual size, then a redraw at the current position
        // replaces any pending one.
        if (refill != null && refillWidth > 0 && refillHeight > 0) {
            refill.layoutFor(getContext(), refillWidth, refillHeight);
            Handler handler = workerHandler;
            if (handler != null) {
                Message message = handler.obtainMessage(1, position);
                handler.removeMessages(1);
                handler.sendMessage(message);
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean handled = false;

        int action = event.getAction();
        switch (action) {
        // A touch on a moving calendar pauses the animation instead of selecting a cell.
        case MotionEvent.ACTION_DOWN:
            if (isAnimating()) {
                pauseAnimation();
            } else {
                // Highlights the touched cell at once, without notifying listeners; a null result
                // keeps the old selection.
                CalendarLayout selection = getSelectionAt(event.getX(), event.getY());
                setSelectionRedrawOnly(selection);
            }
            break;
        case MotionEvent.ACTION_UP:
            if (isAnimating()) {
                stepAnimation();
            } else {
                // Taps select a cell only when the view rests on a whole page.
                float fposition = getPosition() % 1;
                if (fposition > 0) {
                } else {
                    CalendarLayout selection = getSelectionAt(event.getX(), event.getY());
                    if (selection != null) {
                        Handler handler = workerHandler;
                        if (handler != null) {
                            // Message 3 asks the worker for a redraw with the new cell.
                            handler.sendMessage(handler.obtainMessage(3, selection));
                        }
                        // Commits the cell, fires the click listener and redraws at the current
                        // position.
                        updateSelection(selection, true, true);
                    }
                }
            }
            break;
        default:
            break;
        }

        // The detector sees every event, including the ones handled above, so drags and flings
        // still work after a tap.
        if (gestureDetector != null) {
            handled = gestureDetector.onTouchEvent(event);
        }
        // An unhandled release between pages glides to the nearest one: 3.3 goes to 3 at -0.005,
        // 3.7 goes to 4 at +0.005.
        if (!handled && event.getAction() == MotionEvent.ACTION_UP) {
            float current = getPosition();
            float fposition = current % 1;
            if (fposition > 0) {
                float target = Math.round(current);
                moveTo(target, (target >= current ? 1 : -1) * 0.005F);
            }
            // Any unhandled ACTION_UP is reported as handled.
            return true;
        }
        return handled;
    }

    @Override
    public boolean performClick() {
        // 対応なし
        super.performClick();
        return false;
    }

    /**
     * 一時停止します。
     */
    public void pauseAnimation() {
        // Unlocked check first, then a check again under the lock, as the field can be cleared by
        // onDraw on another thread.
        if (animation != null) {
            synchronized (animationLock) {
                if (animation != null) {
                    animation.finish();
                }
            }
        }
    }

    /**
     * ジェスチャーリスナの実装です。
     */
    private class GestureListener implements GestureDetector.OnGestureListener {
        @Override
        public boolean onDown(MotionEvent e) {
            // Returning true makes ACTION_DOWN count as handled, so the later moves of the gesture
            // reach onScroll and onFling.
            return true;
        }

        @Override
        public void onLongPress(MotionEvent e) {

        }

        @Override
        public void onShowPress(MotionEvent e) {

        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            return false;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            if (BuildConfigReader.DEBUG) {
                android.util.Log.d("CalendarView2",
                        String.format("onFling(e1, e2, %f, %f)", velocityX, velocityY));
            }
            // Flings slower than 300 pixels per second on the x axis are ignored and the release
            // is left to onTouchEvent's snapping.
            int velocity = (int) Math.abs(velocityX);
            if (velocity > 300) {
                CalendarDelegate refill = getRefill();
                if (refill != null) {
                    float currentPosition = getPosition();
                    double ceil =  Math.ceil(currentPosition);
                    double floor = Math.floor(currentPosition);
                    // A rightward fling (positive velocityX) goes back to the lower page, a
                    // leftward one forward to the higher page; from 3.4, right gives 3 and left
                    // gives 4.
                    float target = (float) (velocityX > 0 ? floor : ceil);

                    // Speed is in pages per millisecond: with width 1080, a 540 px move in 150 ms
                    // gives 0.5 / 150 ≈ 0.0033.
                    float squareWidth  = 1f / refill.getStartIndex();
                    float movedX = e1.getX() - e2.getX();
                    float movedXSquare = movedX * squareWidth;
                    int elapsedTime = (int) (e2.getEventTime() - e1.getEventTime());

                    // The speed's magnitude is raised to at least 0.005, so the example above
                    // moves at 0.005; the sign follows the finger's direction.
                    if (movedXSquare < 0) {
                        moveTo(target, Math.min(movedXSquare / elapsedTime, -0.005F));
                    } else if (movedXSquare > 0) {
                        moveTo(target, Math.max(movedXSquare / elapsedTime, 0.005F));
                    } else {
                        moveTo(target, (target >= currentPosition ? 1 : -1) * 0.005F);
                    }
                    return true;
                }
            } else {
                if (BuildConfigReader.DEBUG) {
                    android.util.Log.d("CalendarView2",
                            String.format("cancel onFling"));
                }
            }
            return false;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            // The releasing event is left to onFling and onTouchEvent's snapping.
            if (e2.getAction() == MotionEvent.ACTION_UP) {
                return false;
            }

            if (BuildConfigReader.DEBUG) {
                android.util.Log.d("CalendarView2",
                        String.format("onScroll(e1, e2, %f, %f)", distanceX, distanceY));
            }

            // GestureDetector gives distanceX as the previous x minus the current x, so dragging
            // left raises the position.
            scrollBy(distanceX, distanceY);
            return true;
        }
    }

    /**
     * Refillを設定します。
     * @param refill Refill
     */
    @Override
    public void setRefill(CalendarDelegate refill) {
        // Only CalendarRenderer refills are accepted, as drawing, hit testing and the grid all
        // rely on it.
        if (!(refill instanceof CalendarRenderer)) {
            throw new IllegalArgumentException("Supported CustomDrawRefill only.");
        }
        if (BuildConfigReader.DEBUG) {
            android.util.Log.d("CalendarView2",
                    String.format("setRefill(%s)", refill.getClass().getSimpleName()));
        }
        // Setting the same refill again does nothing; otherwise the old one is reset before being
        // replaced.
        if (!refill.equals(this.refill)) {
            if (this.refill != null) {
                this.refill.reset();
            }
            this.refill = refill;
            if (BuildConfigReader.DEBUG) {
                android.util.Log.d("CalendarView2", "Changed to new refill");
            }
            // State 3 is fired synchronously on the caller's thread.
            fireStateChanged(3, null);
            if (BuildConfigReader.DEBUG) {
                android.util.Log.d("CalendarView2", "call forceLayout()");
            }
            // Both calls are needed so onMeasure runs again and takes the size from the new
            // refill.
            forceLayout();
            requestLayout();
        }
    }
    @Override
    public CalendarDelegate getRefill() {
        return this.refill;
    }


    /**
     * 選択セルを設定し、再描画します。
     * @param selection 選択セル
     */
    public void setSelectionRedrawOnly(CalendarLayout selection) {
        // A null cell keeps the current selection but still redraws.
        if (selection != null) {
            this.selection = selection;
        }
        postInvalidate();
    }

    /**
     * 選択セルを更新します。
     * @param selection 選択セル
     */
    public void updateSelection(CalendarLayout selection, boolean setCurrent, boolean fire) {
        // Clearing the cell also forgets the last clicked cell, so the next click reports no
        // previous one.
        if (selection == null) {
            clickSelection = null;
        }
        // Nothing to do when nothing was selected and nothing is being selected: no event and no
        // redraw.
        if (this.selection == null && selection == null) {
            return;
        }

        this.selection = selection;
        // 選択セル日付通知
        CalendarDelegate refill = this.refill;
        Bundle extras = new Bundle();
        Integer date = null;
        MonthLayout month = null;
        if (selection != null) {
            // Coordinates go out as floats under "x" and "y"; "date" is added only when the grid
            // has a day under the cell.
            extras.putFloat("x", selection.column);
            extras.putFloat("y", selection.row);
            if (refill instanceof CalendarRenderer) {
                month = ((CalendarRenderer) refill).getPage(refill.getSelectedItem());
            }
            if (month != null) {
                date = month.julianAt(selection.column, selection.row);
                if (date != null) {
                    extras.putInt("date", date);
                }
            }
        }
        // State 5 fires only when the Julian day changes, so a second tap on the same day does not
        // repeat it.
        if (!CompareUtils.objectsEqual(lastDate, date)) {
            lastDate = date;
            fireStateChanged(5, extras);
        }

        // The listener gets the new cell and the previously clicked one: tapping (2,3) then (4,1)
        // passes (4,1) and (2,3) the second time.
        if (fire) {
            if (cellClickListener != null) {
                cellClickListener.onCellClicked(this, getRefill(), selection, clickSelection);
            }
            clickSelection = selection;
        }

        // Queues a redraw at the current position so the new selection is drawn.
        if (setCurrent) {
            moveToCurrent();
        }
    }

    public float getPosition() {
        return position;
    }

    /**
     * カレントの座標を取得します。
     * @param rect 座標を設定するRect
     * @param point 対象のRect
     * @return true:座標取得成功/false:座標取得失敗
     */
    public boolean getCellRect(RectF rect, CalendarLayout point) {
        CalendarDelegate refill = this.refill;
        // The rectangle is filled only when a cell is given and the selected item's page is
        // available.
        if (point == null || refill == null) {
            return false;
        }

        MonthLayout month = null;
        if (refill instanceof CalendarRenderer) {
            month = ((CalendarRenderer) refill).getPage(refill.getSelectedItem());
        }
        if (month == null) {
            return false;
        }
        month.getCellRect(rect, point);
        return true;
    }

    @Override
    public CalendarLayout getSelection() {
        return selection;
    }

    public CalendarLayout getClickSelection() {
        return clickSelection;
    }

    @Override
    public void setSelection(CalendarLayout selection) {
        // Programmatic selection redraws but does not fire the cell click listener.
        updateSelection(selection, true, false);
    }

    /**
     * スクロールアニメーション中かどうかを返します。
     * @return アニメーション中の場合true
     */
    public boolean isAnimating() {
        // Stays true until onDraw sees the animation reach its target, including while paused.
        return animation != null;
    }

    public void moveToCurrent() {
        // Queues a redraw without changing the position.
        setPositionNow(getPosition());
    }

    @Override
    public void setFlags(final boolean cache, final boolean image) {
        CalendarDelegate refillAtCalendar = getRefill();
        if (refillAtCalendar != null) {
            StringBuilder b = new StringBuilder();
            b.append("refresh: cache=").append(cache);
            b.append(" , image=").append(image);
            TimeLogger.logMessageWithCaller(b.toString());
            // cache clears the renderer; cache or image recycles it; refreshAll passes neither.
            if (cache && refillAtCalendar instanceof CalendarRenderer) {
                ((CalendarRenderer) refillAtCalendar).clear();
            }
            if ((cache || image) && refillAtCalendar instanceof CalendarRenderer) {
                ((CalendarRenderer) refillAtCalendar).recycle();
            }
            if (refillAtCalendar instanceof CalendarRenderer) {
                // A scaled renderer gets no redraw message here.
                if (((CalendarRenderer) refillAtCalendar).isScaled()) {
                    return;
                }
            }
            Handler handler = workerHandler;
            if (handler != null) {
                Message message = handler.obtainMessage(1, position);
                // Any pending redraw is replaced by one at the current position.
                handler.removeMessages(1);
                handler.sendMessage(message);
            }
        }
    }
    @Override
    public void onChanged2(ThemeController c) {
        // A theme change redraws and keeps the cell cache.
        refreshAll();
    }

    public void setClickSelection(CalendarLayout selection) {
        clickSelection = selection;
    }

    @Override
    public void setOnCellClickedListener(SelectionHost.CellClickListener listener) {
        this.cellClickListener = listener;
    }

    @Override
    public void setOnHeaderClickedListener(SelectionHost.HeaderClickListener listener) {
        this.headerClickListener = listener;
    }

    @Override
    public void setOnStateChangedListener(SelectionHost.StateChangeListener listener) {
        this.stateListener = listener;
    }

    @Override
    public void setOnChangeCurrentPositionListener(
            SelectionHost.CurrentPositionListener listener) {
        this.positionListener = listener;
    }

    /**
     * Viewの座標からカレンダー座標を取得します。
     * @param x Viewのx座標
     * @param y Viewのy座標
     * @return カレンダー座標(範囲外の場合null)
     */
    public CalendarLayout getSelectionAt(float x, float y) {
        CalendarDelegate refill = this.refill;
        MonthLayout month = null;
        // The page of the selected item, when there is one, supplies the padding and the cell
        // height.
        if (refill instanceof CalendarRenderer && refill.getSelectedItem() != null) {
            month = ((CalendarRenderer) refill).getPage(refill.getSelectedItem());
        }

        int W = getWidth();
        int H = getHeight();

        // y is shifted by the page's top and bottom padding together before the row is computed.
        y -= month != null ? (int) (month.getTopPadding() + month.getBottomPadding()) : 0;

        // Seven equal columns: width 1080 gives 154 px cells, so x = 500 falls in column 3.
        int cellWidth = W / 7;
        // Cells are square unless the page uses the minimal layout, which uses its own cell height
        // rounded to nearest.
        int cellHeight = month != null && month.useMinimalLayout ? (int) (month.cellHeight + 0.5f) : cellWidth;

        int cellX = (int) (x / cellWidth);
        int cellY = (int) (y / cellHeight);

        // The grid is 7 columns by 6 rows; hits outside it give null.
        if (cellX < 0 || cellY < 0 || cellX > 6 || cellY > 5) {
            return null;
        }

        return new CalendarLayout(cellX, cellY);
    }
}
