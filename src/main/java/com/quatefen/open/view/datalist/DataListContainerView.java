/*
 * Hosts a drag-button container and a data list in a frame, and keeps the list visible only while
 * the frame is larger than the close button along the drag axis. Children are wired up as they are
 * added, by matching ids, and released when the button container is removed. Touches on the close
 * button play blinking up and down arrow animations, then go on to an external listener. The
 * portrait flag is set from the configuration and decides which axis is used for sizing and for
 * drag detection.
 */
package com.quatefen.open.view.datalist;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Looper;
import android.os.MessageQueue;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;

import com.quatefen.agenda.R;

import app.astro.CalendarColors;
import app.astro.ChangeListener;
import app.icon.EventDrawables;
import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;
import app.theme.CalendarColorSet;
import app.theme.ThemeController;
import app.theme.ThemeManager;

public class DataListContainerView extends FrameLayout implements View.OnTouchListener, ChangeListener {
    private Animation upAnimation;
    private Animation downAnimation;
    private View upArrow;
    private View downArrow;

    /**
     * Raw screen coordinates of the last ACTION_DOWN, used as the origin when measuring drag
     * distance.
     */
    private float downX;
    private float downY;

    private ViewGroup container;
    private View closeButton;
    /**
     * Receives every close-button touch; while it is null, touches are not consumed and the arrows
     * never animate.
     */
    private OnTouchListener touchListener;

    private DataListView dataListView;
    private int lastCloseSize;
    /**
     * True in portrait, where the drag axis is vertical; otherwise sizes and drag distances use
     * the horizontal axis.
     */
    private boolean portrait;
    private int orientation;

    /**
     * Both constructors call init, and this flag makes the second call do nothing.
     */
    private boolean initialized = false;

    public DataListContainerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public DataListContainerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        if (initialized) {
            return;
        }
        initialized = true;
        orientation = context.getResources().getConfiguration().orientation;
        portrait = orientation == Configuration.ORIENTATION_PORTRAIT;
    }

    /**
     * Rebuilds the close button's text colour and background from the current theme; the button
     * must be a Button and must already be set.
     */
    private void applyTheme() {
        CalendarColorSet theme = ThemeManager.getInstance().getTheme();
        // Alpha 128 makes the background about half transparent, while the line and text use 208
        // so they stay more opaque.
        int backColor = CalendarColors.withAlpha(theme.back_color, 128);
        int lineColor = CalendarColors.withAlpha(theme.line_color, 208);
        int textColor = CalendarColors.withAlpha(theme.title_color, 208);

        ((Button) closeButton).setTextColor(textColor);
        closeButton.setBackground(EventDrawables.buildColorMarkDrawable(getContext(), ThemeManager.getInstance().getController(), theme,
                false, backColor, lineColor, 2.0F, 0));
    }

    /**
     * Gives the button's measured height in portrait or its measured width in landscape; returns 0
     * while no button container is attached.
     */
    public int getCloseSize() {
        if (closeButton == null) {
            return 0;
        }
        if (portrait) {
            return closeButton.getMeasuredHeight();
        } else {
            return closeButton.getMeasuredWidth();
        }
    }

    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Keeps the cached axis in step after rotation, so later size and touch checks use the new
        // orientation.
        this.orientation = newConfig.orientation;
        this.portrait = orientation == Configuration.ORIENTATION_PORTRAIT;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The frame takes the spec sizes whatever the spec modes are, so under AT_MOST it fills
        // the whole allowed space.
        final int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        final int heightSize = MeasureSpec.getSize(heightMeasureSpec);

        int childCount = getChildCount();
        for (int i = 0; i < childCount; i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) {
                continue;
            }
            // Each child that is not GONE is measured against the parent's full specs, less its
            // own margins.
            measureChildWithMargins(child, widthMeasureSpec, 0, heightMeasureSpec, 0);
        }

        setMeasuredDimension(widthSize, heightSize);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        if (lastCloseSize != getCloseSize()) {
            if (dataListView != null) {
                // In portrait the dimension compared is the height, despite the name width.
                int width = w;
                if (portrait) {
                    width = h;
                }
                int closeSize = getCloseSize();
                // In landscape three extra pixels are added to the limit, so the list stays hidden
                // until the frame is more than that beyond the button width.
                if (!portrait) {
                    closeSize += 3;
                }

                int visibility = dataListView.getVisibility();
                // Example: portrait, button measured height 48 and frame height 40 gives 40 <= 48,
                // so GONE; a frame height of 300 gives VISIBLE.
                int newVisivility = (width <= closeSize) ? View.GONE : View.VISIBLE;
                if (newVisivility != visibility) {
                    dataListView.setVisibility(newVisivility);
                    if (newVisivility == View.VISIBLE) {
                        // Once the list has been shown again, the adapter is told to refresh when
                        // the main queue goes idle, after the pending layout work.
                        Looper.myQueue().addIdleHandler(new MessageQueue.IdleHandler() {
                            public boolean queueIdle() {
                                StickyListHeadersAdapter adapter = dataListView.getAdapter();
                                if (adapter instanceof BaseAdapter) {
                                    ((BaseAdapter)adapter).notifyDataSetChanged();
                                }
                                // Returning false removes the handler after it has run once.
                                return false;
                            }
                        });
                    }
                }
            }
        }
    }

    /**
     * Stores where a press started and starts the arrow animations, stops them on release or on a
     * large enough drag, then returns whatever the external listener returns.
     */
    public boolean onTouch(View view, MotionEvent event) {
        if (touchListener != null) {
            final int action = event.getAction();
            switch (action) {
                case MotionEvent.ACTION_DOWN:
                    downX = event.getRawX();
                    downY = event.getRawY();
                    if (upArrow != null) {
                        // Each animation is loaded once and kept until the button container is
                        // removed; later presses only restart it.
                        if (upAnimation == null) {
                            upAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.arrow_up);
                            upAnimation.setAnimationListener(new ArrowAnimationListener(upArrow));
                        }
                        upArrow.startAnimation(upAnimation);
                    }
                    if (downArrow != null) {
                        if (downAnimation == null) {
                            downAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.arrow_down);
                            downAnimation.setAnimationListener(new ArrowAnimationListener(downArrow));
                        }
                        downArrow.startAnimation(downAnimation);
                    }
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_MOVE:
                    float x = event.getRawX();
                    float y = event.getRawY();
                    if (upAnimation != null || downAnimation != null) {
                        // The arrows stop once movement along the drag axis exceeds 20 px, or on
                        // release. Example: portrait, downY 100, y 125 gives 25 > 20, so both
                        // arrows stop.
                        if (portrait && Math.abs(y - downY) > 20 || !portrait && Math.abs(x - downX) > 20 || action == MotionEvent.ACTION_UP) {
                            if (upAnimation != null && upArrow != null) {
                                upArrow.clearAnimation();
                            }
                            if (downAnimation != null && downArrow != null) {
                                downArrow.clearAnimation();
                            }
                        }
                    }
                    break;
            }
            return touchListener.onTouch(view, event);
        }
        return false;
    }

    @Override
    public void onViewAdded(View child) {
        super.onViewAdded(child);
        int id = child.getId();
        // The drag container must hold a view with id button_drag, because its touch listener and
        // theme are set right away.
        if (id == R.id.button_drag_container) {
            container = (ViewGroup) child;
            closeButton = child.findViewById(R.id.button_drag);
            upArrow = child.findViewById(R.id.arrow_up);
            downArrow = child.findViewById(R.id.arrow_down);
            closeButton.setOnTouchListener(this);
            applyTheme();
        } else if (id == R.id.datalist_view) {
            dataListView = (DataListView) child;
        }
    }

    @Override
    public void onViewRemoved(View child) {
        // Clearing the animation listeners before clearing the arrows stops onAnimationEnd from
        // restarting the blink.
        if (child == container) {
            closeButton.setOnTouchListener(null);
            closeButton = null;
            if (upAnimation != null) {
                upAnimation.setAnimationListener(null);
                upAnimation = null;
            }
            if (downAnimation != null) {
                downAnimation.setAnimationListener(null);
                downAnimation = null;
            }
            if (upArrow != null) {
                upArrow.clearAnimation();
            }
            if (downArrow != null) {
                downArrow.clearAnimation();
            }
            upArrow = null;
            downArrow = null;
        }
        super.onViewRemoved(child);
    }

    @Override
    public void onChanged2(ThemeController controller) {
        applyTheme();
    }

    public void setOnTouchButtonDragListener(OnTouchListener listener) {
        this.touchListener = listener;
    }

    /**
     * Shows its arrow each time the animation starts, so the arrow blinks in step with the
     * restarts.
     */
    private static class ArrowAnimationListener implements Animation.AnimationListener {
        private final View view;

        public ArrowAnimationListener(final View view) {
            this.view = view;
        }

        public void onAnimationStart(Animation animation) {
            view.setVisibility(View.VISIBLE);
        }

        public void onAnimationRepeat(Animation animation) {
        }

        public void onAnimationEnd(Animation animation) {
            // Hide the arrow and restart so it blinks while the button is held
            view.setVisibility(View.INVISIBLE);
            animation.start();
        }
    }
}
