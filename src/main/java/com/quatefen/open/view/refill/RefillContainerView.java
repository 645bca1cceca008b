/*
 * Lays out a refill view (the child that is a SelectionHost) and a data list panel in one frame,
 * and sizes the panel to one of three positions: filling the space beside the full-size refill,
 * open to the full size minus a calendar top offset, or closed to a minimum size. Touches on the
 * panel's drag button arrive through onTouch and go to a GestureDetector, whose listener resizes
 * the panel's layout params live and picks a Position. A release or fling then animates the panel
 * to that Position with a ValueAnimator. onMeasure computes the fit and close sizes that dragging
 * and animation aim for, and steps aside to plain FrameLayout measuring while an animation runs.
 * Positions set by applyPosition are posted to a main-looper Handler, which notifies the listener
 * only if the position is still current.
 */
package com.quatefen.open.view.refill;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.quatefen.open.view.datalist.DataListContainerView;
import com.quatefen.sdk_ui.view.CalendarView2;
import com.quatefen.sdk_ui.view.SelectionHost;

import java.lang.ref.Reference;
import java.lang.ref.WeakReference;
import java.util.Objects;

import agenda.refill.MonthlyDrawer;
import app.calendar.view.CalendarDelegate;
import app.calendar.view.CalendarLayout;

/**
 * Registers itself as the touch listener of the DataListContainerView's drag button, so drags on
 * that button resize the panel while the button still gets its events.
 */
public class RefillContainerView extends FrameLayout implements View.OnTouchListener {

    /**
     * DEFAULT sizes the panel to fitSize, OPEN to getDataListOpenSize(), CLOSE to closeSize;
     * onSingleTapUp cycles by ordinal and relies on CLOSE being the last constant.
     */
    public enum Position {
        DEFAULT, OPEN, CLOSE,
    }

    /**
     * Called from the main-looper handler after applyPosition, with this container as the first
     * argument.
     */
    public static interface OnPositionChangedListener {
        void onDataListPositionChanged(ViewGroup container, Position position);
    }

    /**
     * Passed to CalendarView2.getCellRect in adjustForCalendarTop; the returned rect's top is the
     * offset taken off the open size.
     */
    private static final CalendarLayout DOWN_VECTOR = new CalendarLayout(0, 1);

    private GestureDetector.OnGestureListener gestureListener;
    private GestureDetector gestureDetector;

    private View refillView;
    /**
     * Set only when the refill view's refill is a MonthlyDrawer; while it is non-null, onMeasure
     * and onTouch do their own sizing instead of plain FrameLayout behaviour.
     */
    private MonthlyDrawer refill;

    private View dataListView;
    /**
     * The panel is matched by this id in onViewAdded only when it is greater than 0, so it must be
     * set before the panel is added or be found later by setDataListView.
     */
    private int dataListViewId;
    private OnPositionChangedListener positionListener;

    /**
     * Target position; onScroll changes it during a drag and a release or fling settles the panel
     * to it.
     */
    private Position position;
    /**
     * fitSize is the panel size left beside the full-mode refill (0 until measured). closeSize is
     * the minimum size, where -1 means unknown and is read from the DataListContainerView on the
     * next measure.
     */
    private int fitSize, closeSize;
    /**
     * Non-null while a resize animation runs; onMeasure then defers to FrameLayout, and
     * applyPosition will not start a second animation.
     */
    private ValueAnimator animator;

    /**
     * Bound to the main looper, so position notifications run on the UI thread after the current
     * call chain returns.
     */
    private Handler handler;
    private static final int MSG_POSITION = 1;
    /**
     * Holds the view weakly, so a queued message does not keep a strong reference to the
     * container.
     */
    private static class PositionMessageCallback implements Handler.Callback {
        private Reference<RefillContainerView> viewRef;

        public PositionMessageCallback(RefillContainerView view) {
            this.viewRef = new WeakReference<RefillContainerView>(view);
        }

        @Override
        public boolean handleMessage(Message msg) {
            RefillContainerView view = this.viewRef.get();

            if(view == null) {
                return false;
            }
            if(msg.what != MSG_POSITION) {
                return false;
            }

            Position position = (Position) msg.obj;
            // Stale messages are dropped. Example: DEFAULT then OPEN posted quickly; the DEFAULT
            // message arrives while position is OPEN and is skipped, the OPEN message matches,
            // removes any other queued position messages and notifies once.
            if(position == view.position) {
                msg.getTarget().removeMessages(MSG_POSITION);
                view.notifyPositionChanged(position);
            }
            return true;
        }
    }

    /**
     * True while onScroll is resizing the panel between its limits; onMeasure then measures the
     * panel at its layout-param size, and a release in onTouch settles it.
     */
    private boolean dragging;
    /**
     * Picks the axis for every size here: height when portrait, width otherwise.
     */
    private boolean portrait;
    private int orientation;

    public RefillContainerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public RefillContainerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    /**
     * Based on this container's last measured size, so it is 0 before the first measure pass.
     */
    private int getDataListOpenSize() {
        int size;
        if (portrait) {
            size = getMeasuredHeight();
        } else {
            size = getMeasuredWidth();
        }
        return adjustForCalendarTop(size);
    }

    /**
     * Clearing the field lets onMeasure resume its own sizing and lets applyPosition start a fresh
     * animation from the panel's current size.
     */
    private void cancelAnimator() {
        if (animator != null) {
            animator.pause();
            animator.cancel();
            animator = null;
        }
    }

    /**
     * Returns the position chosen while dragging as is; no nearest-size calculation is done.
     */
    private Position getProximityPosition() {
        return position;
    }

    /**
     * The position travels as the message object so handleMessage can compare it with the position
     * current at delivery time.
     */
    private void postPosition(Position position) {
        handler.obtainMessage(MSG_POSITION, position).sendToTarget();
    }

    private void notifyPositionChanged(Position position) {
        if(this.positionListener != null) {
            this.positionListener.onDataListPositionChanged(this, position);
        }
    }

    /**
     * Only a CalendarView2 whose getCellRect succeeds changes the size; the rect top is rounded
     * half up. Example: size 1200, top 179.6 gives (int)180.1 = 180, returning 1020.
     */
    private int adjustForCalendarTop(int size) {
        if(this.refillView instanceof CalendarView2) {
            CalendarView2 calendarView = (CalendarView2)refillView;
            RectF rectF = new RectF();
            if(calendarView.getCellRect(rectF, DOWN_VECTOR)) {
                size -= (int)(rectF.top + 0.5F);
            }
        }
        return size;
    }

    /**
     * Long press is disabled because GestureDetector stops reporting scrolls once a long press
     * fires, which would freeze a slow press-and-drag.
     */
    private void init() {
        this.handler = new Handler(Looper.getMainLooper(), new PositionMessageCallback(this));
        this.gestureListener = new DragGestureListener();
        this.gestureDetector = new GestureDetector(getContext(), gestureListener);
        this.gestureDetector.setIsLongpressEnabled(false);

        // Kept until onViewAdded sees a MonthlyDrawer refill, which replaces it with CLOSE when
        // the drawer is already compact.
        this.position = Position.DEFAULT;

        this.orientation = getResources().getConfiguration().orientation;
        this.portrait = (this.orientation == Configuration.ORIENTATION_PORTRAIT);
    }

    /**
     * Requesting layout on the refill view makes its new height feed into the next onMeasure,
     * where fitSize is refreshed only in full mode.
     */
    private void setMonthlyRefillFitSpecificSize(boolean compact) {
        this.refill.setCompact(compact);
        this.refillView.requestLayout();
    }

    /**
     * Ties compact mode to CLOSE: CLOSE makes the refill compact, DEFAULT and OPEN restore full
     * mode. The field and notification always update, but if an animation is already running it
     * keeps its old target. A null position is ignored.
     */
    private void applyPosition(Position position, int duration) {
        if (position == null) {
            return;
        }
        if (refill != null) {
            if (position == Position.CLOSE && !refill.isCompactMode()) {
                setMonthlyRefillFitSpecificSize(true);
            } else if (position != Position.CLOSE && refill.isCompactMode()) {
                setMonthlyRefillFitSpecificSize(false);
            }
        }
        this.position = position;
        this.postPosition(this.position);

        // No panel means nothing to animate; the position still changes and is posted.
        if (dataListView != null && animator == null) {
            animateDataListTo(position, duration);
        }
    }

    /**
     * Animates from the panel's current measured size to the target. Example: portrait, measured
     * height 300, DEFAULT with fitSize 820 animates 300 to 820, each frame writing lp.height.
     */
    private void animateDataListTo(Position position, int duration) {
        // Without layout params the updater would have nothing to write, so the panel gets zero
        // size along the axis and fills the other.
        if (dataListView.getLayoutParams() == null) {
            FrameLayout.LayoutParams lp;
            if(portrait) {
                lp = new FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.MATCH_PARENT,
                        0);
            } else {
                lp = new FrameLayout.LayoutParams(
                        0,
                        FrameLayout.LayoutParams.MATCH_PARENT);
            }
            dataListView.setLayoutParams(lp);
        }

        int from;
        if (portrait) {
            from = dataListView.getMeasuredHeight();
        } else {
            from = dataListView.getMeasuredWidth();
        }
        int to;
        switch (position) {
            case DEFAULT:
                to = fitSize;
                break;
            case OPEN:
                to = getDataListOpenSize();
                break;
            case CLOSE:
                to = closeSize;
                break;
            default:
                to = from;
                break;
        }
        animator = ValueAnimator.ofInt(from, to);
        animator.addUpdateListener(new LayoutSizeUpdater(dataListView, portrait));
        animator.addListener(new AnimationEndListener(this));

        animator.setDuration(duration);
        animator.start();
    }

    /**
     * Only the axis flag changes here; sizes follow on the next measure pass.
     */
    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        this.orientation = newConfig.orientation;
        this.portrait = (this.orientation == Configuration.ORIENTATION_PORTRAIT);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // While animating, or without a MonthlyDrawer, sizing falls to FrameLayout, which uses the
        // layout-param sizes the animator writes.
        if (refill != null && animator == null) {
            int availableWidth = MeasureSpec.getSize(widthMeasureSpec);
            int availableHeight = MeasureSpec.getSize(heightMeasureSpec);

            int refillWidth;
            int refillHeight;

            //
            // Calculate available sizes
            //
            int childCount = getChildCount();
            // Children other than the refill and panel are measured with the parent's size and
            // mode unchanged, as a plain FrameLayout would.
            for (int i=0; i<childCount; i++) {
                View view = getChildAt(i);
                if(view != this.refillView && view != this.dataListView) {
                    measureChild(view,
                            MeasureSpec.makeMeasureSpec(availableWidth, MeasureSpec.getMode(widthMeasureSpec)),
                            MeasureSpec.makeMeasureSpec(availableHeight, MeasureSpec.getMode(heightMeasureSpec)));
                }
            }
            // The refill takes the full width exactly and at most the available height; its
            // measured size decides what is left for the panel.
            if (refillView != null) {
                measureChild(refillView,
                        MeasureSpec.makeMeasureSpec(availableWidth, MeasureSpec.EXACTLY),
                        MeasureSpec.makeMeasureSpec(availableHeight, MeasureSpec.AT_MOST));
                refillWidth = refillView.getMeasuredWidth();
                refillHeight = refillView.getMeasuredHeight();
                // Example: available height 1600 and refill height 780 give fitSize 820. A compact
                // refill leaves fitSize at its last full-mode value, so DEFAULT keeps its
                // full-mode target.
                if (refill != null && !refill.isCompactMode()) {
                    if (portrait) {
                        fitSize = availableHeight - refillHeight;
                    } else {
                        fitSize = availableWidth - refillWidth;
                    }
                }
            } else {
                refillWidth = 0;
                refillHeight = 0;
            }

            //
            // Calculate subcontent sizes
            //
            boolean measureSubAsMax = false;
            if (dataListView != null) {
                FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) dataListView.getLayoutParams();
                // The size written by onScroll into the layout params is used unchanged here.
                if (dragging) {
                    // ドラッグ中は、指定のサイズでの計測のみ行う
                    if(portrait) {
                        measureChild(dataListView,
                                MeasureSpec.makeMeasureSpec(availableWidth, MeasureSpec.EXACTLY),
                                MeasureSpec.makeMeasureSpec(lp.height, MeasureSpec.EXACTLY));
                    } else {
                        measureChild(dataListView,
                                MeasureSpec.makeMeasureSpec(lp.width, MeasureSpec.EXACTLY),
                                MeasureSpec.makeMeasureSpec(lp.height, MeasureSpec.EXACTLY));
                    }
                } else {
                    // 停止中は、配置位置に応じて指定のサイズで計測する
                    switch (position) {
                        case DEFAULT:
                            if(portrait) {
                                // A positive lp.height makes measureChild give the panel exactly
                                // that height; the AT_MOST spec only bounds it.
                                lp.height = availableHeight - refillHeight;
                                measureChild(dataListView,
                                        MeasureSpec.makeMeasureSpec(availableWidth, MeasureSpec.EXACTLY),
                                        MeasureSpec.makeMeasureSpec(availableHeight, MeasureSpec.AT_MOST));
                            } else {
                                lp.width = availableWidth - refillWidth;
                                measureChild(dataListView,
                                        MeasureSpec.makeMeasureSpec(availableWidth, MeasureSpec.AT_MOST),
                                        MeasureSpec.makeMeasureSpec(availableHeight, MeasureSpec.EXACTLY));
                            }
                            break;

                        case OPEN:
                            if(portrait) {
                                // OPEN fills the available height minus the offset from
                                // adjustForCalendarTop.
                                lp.height = adjustForCalendarTop(availableHeight);
                                measureChild(dataListView,
                                        MeasureSpec.makeMeasureSpec(availableWidth, MeasureSpec.EXACTLY),
                                        MeasureSpec.makeMeasureSpec(availableHeight, MeasureSpec.AT_MOST));
                            } else {
                                lp.width = availableWidth;
                                measureChild(dataListView,
                                        MeasureSpec.makeMeasureSpec(availableWidth, MeasureSpec.AT_MOST),
                                        MeasureSpec.makeMeasureSpec(availableHeight, MeasureSpec.EXACTLY));
                            }
                            break;

                        case CLOSE:
                            // closeSize of 0 or -1 leaves the layout params as they are.
                            if(closeSize > 0) {
                                if(portrait) {
                                    lp.height = closeSize;
                                    measureChild(dataListView,
                                            MeasureSpec.makeMeasureSpec(availableWidth, MeasureSpec.EXACTLY),
                                            MeasureSpec.makeMeasureSpec(availableHeight, MeasureSpec.AT_MOST));
                                } else {
                                    lp.width = closeSize;
                                    measureChild(dataListView,
                                            MeasureSpec.makeMeasureSpec(availableWidth, MeasureSpec.AT_MOST),
                                            MeasureSpec.makeMeasureSpec(availableHeight, MeasureSpec.EXACTLY));
                                }
                            } else {
                                if(portrait) {
                                    measureChild(dataListView,
                                            MeasureSpec.makeMeasureSpec(availableWidth, MeasureSpec.EXACTLY),
                                            MeasureSpec.makeMeasureSpec(availableHeight, MeasureSpec.AT_MOST));
                                } else {
                                    measureChild(dataListView,
                                            MeasureSpec.makeMeasureSpec(availableWidth, MeasureSpec.AT_MOST),
                                            MeasureSpec.makeMeasureSpec(availableHeight, MeasureSpec.EXACTLY));
                                }
                                // Marks that the panel was measured without a known close size, so
                                // it is measured again once closeSize is read.
                                measureSubAsMax = true;
                            }
                            break;

                        default:
                            break;
                    }

                    // closeSize is -1 only after a DataListContainerView panel was attached or
                    // replaced; it is read once, in any position, and kept until reset.
                    if(this.closeSize < 0) {
                        // 最低サイズが未定義で、実測可能ならば実測する
                        if(this.dataListView instanceof DataListContainerView) {
                            this.closeSize = ((DataListContainerView)this.dataListView).getCloseSize();
                            // In CLOSE the panel is remeasured bounded by the newly read size, and
                            // the close size is read again after that measurement.
                            if(measureSubAsMax) {
                                if(this.portrait) {
                                    measureChild(dataListView,
                                            MeasureSpec.makeMeasureSpec(availableWidth, MeasureSpec.EXACTLY),
                                            MeasureSpec.makeMeasureSpec(this.closeSize, MeasureSpec.AT_MOST));
                                } else {
                                    measureChild(dataListView,
                                            MeasureSpec.makeMeasureSpec(this.closeSize, MeasureSpec.AT_MOST),
                                            MeasureSpec.makeMeasureSpec(availableHeight, MeasureSpec.EXACTLY));
                                }
                                this.closeSize = ((DataListContainerView)this.dataListView).getCloseSize();
                            }
                        }
                    }
                }
            }
            // The container always takes the full spec sizes, whatever the spec modes.
            setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.getSize(heightMeasureSpec));
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (refill != null) {
            // Any touch stops a running animation so the finger takes over from the panel's
            // current size.
            cancelAnimator();
            final int action = event.getAction();
            boolean up = action == MotionEvent.ACTION_UP;
            up = up || action == MotionEvent.ACTION_CANCEL;

            boolean consumed = false;
            if (dataListView != null) {
                if(gestureDetector.onTouchEvent(event)) {
                    consumed = true;
                }
            }

            // ドラッグ中に指が離れた場合のみ、現在の位置へアニメーションさせる
            if (event.getAction() != MotionEvent.ACTION_MOVE && up && !consumed && dragging) {

                // A slow release after a scroll is not consumed by the detector, so the panel
                // settles in 200 ms to the position onScroll chose; after a fling, onFling has
                // already done this.
                applyPosition(getProximityPosition(), 200);

                dragging = false;
            }
        }
        // Returning false leaves the event to the drag button's own handling.
        return false;
    }

    @Override
    public void onViewAdded(View child) {
        super.onViewAdded(child);

        // The SelectionHost child becomes the refill view even when its refill is not a
        // MonthlyDrawer; then refill stays as it was and the custom sizing stays off.
        if (child instanceof SelectionHost) {
            refillView = child;
            CalendarDelegate refill = ((SelectionHost)child).getRefill();
            if(refill instanceof MonthlyDrawer) {
                this.refill = (MonthlyDrawer)refill;
                this.position = this.refill.isCompactMode() ? Position.CLOSE : Position.DEFAULT;
            }
        } else if(this.dataListViewId > 0 && this.dataListViewId == child.getId()) {
            dataListView = child;
            if (dataListView instanceof DataListContainerView) {
                ((DataListContainerView)dataListView).setOnTouchButtonDragListener(this);
                // The unknown close size is read from the panel on the next measure pass.
                closeSize = -1;
            }
        }
    }

    @Override
    public void onViewRemoved(View child) {
        // Only the view reference is dropped; the refill field keeps its drawer.
        if (refillView != null && refillView == child) {
            refillView = null;
        } else if (dataListView != null && dataListView == child) {
            // The animator writes to this panel, so it is stopped before the panel goes away; the
            // drag listener is unregistered and closeSize reset.
            cancelAnimator();
            if (dataListView instanceof DataListContainerView) {
                ((DataListContainerView)dataListView).setOnTouchButtonDragListener(null);
                closeSize = -1;
            }
            dataListView = null;
            closeSize = -1;
        }
        super.onViewRemoved(child);
    }

    public void setDataListView(int id) {
        // On an id change the old panel stops forwarding drags to this container.
        if(id != this.dataListViewId) {
            // 旧リスナの解除
            if(this.dataListView instanceof DataListContainerView) {
                ((DataListContainerView)dataListView).setOnTouchButtonDragListener(null);
                closeSize = -1;
            }
            this.dataListView = null;
        }

        this.dataListViewId = id;
        // Returns null if the panel is not yet a child; onViewAdded then picks it up by the stored
        // id.
        this.dataListView = findViewById(id);
        if (dataListView instanceof DataListContainerView) {
            ((DataListContainerView)dataListView).setOnTouchButtonDragListener(this);
            closeSize = -1;
        }
    }

    /**
     * Replaces any previous listener; null stops notifications.
     */
    public void setOnDataListViewPositionChangedListener(OnPositionChangedListener listener) {
        this.positionListener = listener;
    }

    /**
     * Ignored when the position is unchanged or the refill is not a MonthlyDrawer. Only the
     * animated path goes through applyPosition; without animation only the field changes, so
     * compact mode stays as is and no notification is posted.
     */
    public void setPosition(Position position, boolean animate) {
        Objects.requireNonNull(position, "position required");
        if(!(this.refillView instanceof SelectionHost)) {
            return;
        }
        if (this.position != position && ((SelectionHost)this.refillView).getRefill() instanceof MonthlyDrawer) {
            requestLayout();
            if(animate) {
                applyPosition(position, 200);
            } else {
                this.position = position;
                forceLayout();
            }
        }
    }

    public boolean isClosed() {
        return this.position == Position.CLOSE;
    }

    public boolean isOpen() {
        return this.position == Position.OPEN;
    }

    /**
     * Clears the container's animator when the animation ends; cancel also ends an animation, so a
     * cancelled animation clears it too.
     */
    private static class AnimationEndListener extends AnimatorListenerAdapter {
        private final Reference<RefillContainerView> viewRef;
        private AnimationEndListener(RefillContainerView view) {
            this.viewRef = new WeakReference<RefillContainerView>(view);
        }
        @Override
        public void onAnimationEnd(Animator animation, boolean isReverse) {
            RefillContainerView view = viewRef.get();
            if(view != null) {
                view.animator = null;
            }
        }
    }

    /**
     * Each frame writes the animated value into the panel's height (portrait) or width and
     * requests layout, so FrameLayout measuring picks up the new size.
     */
    private static class LayoutSizeUpdater implements ValueAnimator.AnimatorUpdateListener {
        private final Reference<View> viewRef;
        private final boolean fillHeight;

        public LayoutSizeUpdater(View view, boolean portrait) {
            this.viewRef = new WeakReference<View>(view);
            this.fillHeight = portrait;
        }

        @Override
        public void onAnimationUpdate(ValueAnimator animation) {
            View view = viewRef.get();
            if(view == null) {
                return;
            }

            ViewGroup.LayoutParams lp = view.getLayoutParams();
            if(lp == null) {
                return;
            }
            int value = (Integer) animation.getAnimatedValue();
            if(fillHeight) {
                lp.height = value;
            } else {
                lp.width = value;
            }
            view.setLayoutParams(lp);
            view.requestLayout();
        }
    }

    /**
     * 上下ドラッグで表示位置を変える。
     */
    private class DragGestureListener implements GestureDetector.OnGestureListener {

        /**
         * Raw coordinates of the previous scroll event, giving per-event deltas; a positive
         * scrollDelta means the finger moved down.
         */
        private float lastRawX, lastRawY, scrollDelta;
        /**
         * Panel size at touch down, the base for the total drag distance.
         */
        private int startWidth, startHeight;

        /**
         * Returning true makes the detector keep reporting the scroll, fling and tap of this
         * gesture.
         */
        @Override
        public boolean onDown(MotionEvent e) {
            startWidth = dataListView.getMeasuredWidth();
            startHeight = dataListView.getMeasuredHeight();
            lastRawX = e.getRawX();
            lastRawY = e.getRawY();
            scrollDelta = 0;
            dragging = false;
            return true;
        }

        @Override
        public void onShowPress(MotionEvent e) {
        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            // A tap on a closed panel always opens it to DEFAULT.
            if(position == Position.CLOSE) {
                setPosition(Position.DEFAULT, true);
                return true;
            } else if(portrait) {
                // 縦モードの場合は段階的にボトムシートの状態遷移する(クローズ時は遷移なし)
                int index = position.ordinal();
                Position[] positions = Position.values();
                // Values are DEFAULT, OPEN, CLOSE, so the modulus is 2: DEFAULT (0) gives (0+1)%2
                // = 1, OPEN; OPEN (1) gives 2%2 = 0, DEFAULT. CLOSE is handled above and is never
                // picked here.
                setPosition(positions[(index + 1) % (positions.length - 1)], true);

            } else {
                // 横モードの場合は単純にクローズする
                setPosition(Position.CLOSE, true);
            }
            return true;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            if(!portrait) {
                // 横レイアウトではドラッグ操作しない
                return false;
            }

            if(portrait) {
                scrollDelta = distanceY;
            } else {
                scrollDelta = distanceX;
            }

            if (refill != null) {
                if (portrait) {
                    // Finger movement since the last event; its sign later decides the target
                    // between the limits.
                    scrollDelta = e2.getRawY() - lastRawY;
                } else {
                    scrollDelta = e2.getRawX() - lastRawX;
                }
                lastRawX = e2.getRawX();
                lastRawY = e2.getRawY();

                // Recomputed on each event from the container's current measured size.
                int dayListOpenSize = getDataListOpenSize();
                dragging = true;
                ViewGroup.LayoutParams lp = dataListView.getLayoutParams();
                FrameLayout.LayoutParams flp = (FrameLayout.LayoutParams) lp;

                // Total distance from the down point, positive when the finger moved up, so the
                // panel grows. Example: startHeight 400 and the finger 100.7 px higher give
                // (int)100.2 = 100 and a size of 500.
                int dest = (int) (e1.getRawX() - e2.getRawX() - 0.5f);
                if(portrait) {
                    dest = (int) (e1.getRawY() - e2.getRawY() - 0.5f);
                }

                int offset = portrait ? startHeight : startWidth;
                int refillSize = offset + dest;
                // Crossing fitSize switches the refill: above it full mode, below it compact with
                // position DEFAULT. A fitSize of 0 disables the switch.
                if(fitSize > 0 && refillSize > fitSize && refill.isCompactMode()) {
                    // フィットモードに変更
                    setMonthlyRefillFitSpecificSize(false);
                    forceLayout();

                } else if(fitSize > 0 && refillSize < fitSize && !refill.isCompactMode()) {
                    // コンパクトモードに変更
                    setMonthlyRefillFitSpecificSize(true);
                    forceLayout();
                    position = Position.DEFAULT;

                }

                // Clamped at closeSize; clearing dragging at a limit means a release there does
                // not animate, and the next scroll event sets it again.
                if(refillSize <= closeSize) {
                    // 非表示状態へ遷移
                    refillSize = closeSize;

                    boolean open = portrait;
                    if (open) {
                        if (position != Position.CLOSE) {
                            position = Position.CLOSE;
                        }
                    }
                    dragging = false;

                } else if((portrait && refillSize >= dayListOpenSize) || (!portrait && refillSize >= getMeasuredWidth())) {
                    // 全画面状態へ遷移
                    refillSize = portrait ? dayListOpenSize : getMeasuredWidth();

                    boolean open = portrait;
                    if (open) {
                        if (position != Position.OPEN) {
                            position = Position.OPEN;
                        }
                    }
                    // Clamped at the open size, with dragging cleared as at the close limit.
                    dragging = false;

                } else if(fitSize > 0 && refillSize > fitSize) {
                    // フィットサイズ以上
                    if(scrollDelta > 0 && position != Position.DEFAULT) {
                        // フィットサイズへ遷移
                        position = Position.DEFAULT;
                    } else if(scrollDelta < 0 && position != Position.OPEN) {
                        // 全画面状態へ遷移
                        position = Position.OPEN;
                    }
                    // Between the fit and open sizes the direction picks the target: moving up
                    // (negative delta) gives OPEN, moving down gives DEFAULT. Example: fitSize
                    // 820, size 1000, finger 12 px lower gives DEFAULT.
                    dragging = true;

                } else if(fitSize > 0 && refillSize < fitSize) {
                    // フィットサイズ以下
                    if(scrollDelta > 0 && position != Position.CLOSE) {
                        // 非表示状態へ遷移
                        position = Position.CLOSE;
                    } else if(scrollDelta < 0 && position != Position.DEFAULT) {
                        // フィットサイズへ遷移
                        position = Position.DEFAULT;
                    }
                    // Below fitSize, moving down gives CLOSE and moving up gives DEFAULT.
                    dragging = true;
                } else {
                    // 変更なし
                    dragging = true;
                }

                // Written on every event; onMeasure measures the panel at exactly this size while
                // dragging.
                if(portrait) {
                    lp.height = refillSize;
                } else {
                    lp.width = refillSize;
                }
                dataListView.setLayoutParams(flp);
            }
            return true;
        }

        @Override
        public void onLongPress(MotionEvent e) {
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            // Velocity is not used; the panel settles in 200 ms to the position chosen during the
            // scroll.
            applyPosition(getProximityPosition(), 200);
            dragging = false;
            return true;
        }
    }
}
