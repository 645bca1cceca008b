/*
 * Shows a month-paged calendar on a SurfaceView and draws its pages on a background thread. A
 * float position picks the page: MonthItem.fromFloat maps it to a month, and a fractional value is
 * treated as mid-scroll. Touch, fling and programmatic calls update the position and queue
 * MSG_START_DRAW on a worker HandlerThread, which lives from surfaceCreated to surfaceDestroyed.
 * handleMessage runs there: it locks the canvas, has the CalendarRenderer delegate draw the page
 * and, while an AnimatedValue scroller is active, queues the next frame to itself. Listener
 * callbacks go through the main-looper uiHandler, and SavedState carries the selected item's date
 * across instance-state restore.
 */
package com.quatefen.sdk_ui.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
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
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import androidx.core.view.GestureDetectorCompat;

import com.quatefen.sdk_ui.util.IViewInstanceState;

import java.lang.ref.WeakReference;

import app.astro.ChangeListener;

import app.calendar.view.CalendarDate;
import app.calendar.view.CalendarDelegate;
import app.calendar.view.CalendarItem;
import app.calendar.view.CalendarLayout;
import app.calendar.view.CalendarRenderer;
import app.calendar.view.MonthItem;
import app.calendar.view.MonthLayout;

import app.theme.ThemeController;
import app.theme.ThemeManager;

import app.util.AppUtils;
import app.util.BuildConfigReader;
import app.util.CompareUtils;
import app.util.ParcelUtils;
import app.util.TimeLogger;
import app.util.TzDateTime;

public class CalendarView extends SurfaceView implements ChangeListener, Handler.Callback,
		SelectionView, SelectionHost, SurfaceHolder.Callback, CalendarRenderer.AnimationListener {

	/**
	 * Listener fields start null and are set only by the setters below; each use checks for null
	 * first.
	 */
	private SelectionHost.CellClickListener cellClickListener;
	protected SelectionHost.CurrentPositionListener changePositionListener;
	private SelectionHost.HeaderClickListener headerClickListener;
	private SelectionHost.StateChangeListener stateChangedListener;

	/**
	 * Last surface size seen by surfaceChanged or onMeasure; surfaceChanged compares against it to
	 * decide whether to report a size change.
	 */
	private int surfaceWidth, surfaceHeight;

	private final GestureListener gestureListener = new GestureListener();
	/**
	 * Page delegate, read on both the main and the worker thread; setRefill only ever stores a
	 * CalendarRenderer here.
	 */
	private CalendarDelegate refill;
	/**
	 * Main-looper handler used only for posted Runnables (listener callbacks, state events,
	 * delayed redraws).
	 */
	private final Handler uiHandler = new Handler(Looper.getMainLooper(), this);
	/**
	 * Null until surfaceCreated and again after surfaceDestroyed; every sender copies it to a
	 * local and checks for null, so a message sent with no surface is dropped.
	 */
	private Handler workerHandler = null;
	/**
	 * Cell drawn as selected; previousSelection is the last location handed to cellClickListener
	 * and changes only while that listener is set.
	 */
	private CalendarLayout selection;
	private CalendarLayout previousSelection;

	/**
	 * Active animation, or null when idle; access goes through lock because the worker advances it
	 * while main-thread touch handling finishes or copies it.
	 */
	private SelectionView.AnimatedValue scroller = null;
	private final Object lock = new Object();

	private float position;
	/**
	 * Set in onMeasure to 1 divided by the measured width, so a drag across the full width moves
	 * one page. Example: width 1080 gives about 0.000926, so a 540 px drag moves 0.5. It stays 0
	 * until a refill is measured, so scrolling has no effect before then.
	 */
	private float unitPerPixel;
	private GestureDetectorCompat gestureDetector;

	public CalendarView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	/**
	 * Starts at the month containing the current time; the translucent format keeps the pixels
	 * cleared in handleMessage transparent.
	 */
	private void init() {
		TzDateTime now = new TzDateTime();
		now.setNow();
		MonthItem today = new MonthItem(now);
		applyPosition(today);

		setClickable(true);

		SurfaceHolder holder = getHolder();
		holder.setFormat(PixelFormat.TRANSLUCENT);
		holder.addCallback(this);
		setZOrderMediaOverlay(true);

		gestureDetector = new GestureDetectorCompat(getContext(), gestureListener);
	}

	@Override
	public void clear() {
		// Copies refill to a local so a concurrent setRefill cannot swap it between the null check
		// and the call.
		CalendarDelegate refill = this.refill;
		if(refill != null) {
			refill.onDetach();
		}
	}

	private class GestureListener implements GestureDetector.OnGestureListener {

		/**
		 * Returning true makes onTouchEvent report ACTION_DOWN as consumed, so the view keeps
		 * getting the rest of the gesture.
		 */
		@Override
		public boolean onDown(MotionEvent e) {
			return true;
		}

		@Override
		public void onShowPress(MotionEvent e) {
		}

		/**
		 * Returning false leaves a tap's ACTION_UP unconsumed, so onTouchEvent's snap-to-page step
		 * runs.
		 */
		@Override
		public boolean onSingleTapUp(MotionEvent e) {
			return false;
		}

		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2,
								float distanceX, float distanceY) {
			// Ignores a scroll whose latest event is the finger lift, leaving that event to fling
			// and snap handling.
			if (e2.getAction() == MotionEvent.ACTION_UP) {
				return false;
			}
			if(BuildConfigReader.DEBUG) Log.d(TAG, String.format("onScroll(e1, e2, %f, %f)", distanceX, distanceY));
			// distanceX is the previous x minus the current x, so dragging left raises the
			// position.
			scrollBy(distanceX, distanceY);
			return true;
		}

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
				float velocityY) {
			if(BuildConfigReader.DEBUG) Log.d(TAG, String.format("onFling(e1, e2, %f, %f)", velocityX, velocityY));
			// Only horizontal speed above 300 px/s counts; slower flings fall through to the snap
			// in onTouchEvent.
			if ((int) Math.abs(velocityX) > 300) {
				// The user is flinging the scroll.
				if (getRefill() != null) {
					float current = getPosition();
					// Finger moving right targets floor (earlier page), left targets ceil.
					// Example: at 12.4, velocity 800 gives target 12 and step -0.005; velocity
					// -800 gives 13 and +0.005. If the position is already whole, target equals
					// current and the step is positive.
					float target = velocityX > 0 ? (float) Math.floor(current) : (float) Math.ceil(current);
					moveTo(target, 0.005f * (current <= target ? 1 : -1));
					return true;
				}
			} else {
				if(BuildConfigReader.DEBUG) Log.d(TAG, String.format("cancel onFling"));
			}
			return false;
		}

		@Override
		public void onLongPress(MotionEvent e) {
		}
	}

	/**
	 * Redraws the current position without clearing or recycling the renderer's caches.
	 */
	public void refresh() {
		setFlags(false, false);
	}

	@Override
	public void setFlags(boolean refresh, boolean rebuild) {
		CalendarDelegate refill = getRefill();
		if(refill != null) {
			TimeLogger.logMessageWithCaller("refresh: cache="+refresh+" , image="+rebuild);
			if(refresh && refill instanceof CalendarRenderer) {
				((CalendarRenderer) refill).clear();
			}
			if((refresh || rebuild) && refill instanceof CalendarRenderer) {
				((CalendarRenderer) refill).recycle();
			}
			if(!(refill instanceof CalendarRenderer) || !((CalendarRenderer) refill).isScaled()) {
				final Handler handler = workerHandler;
				if (handler != null) {
					Message msg = handler.obtainMessage(MSG_START_DRAW, position);
					handler.removeMessages(MSG_START_DRAW);
					handler.sendMessage(msg);
				}
			}
		}
	}

	@Override
	public void setCurrentPosition(int julianDay) {
		int target = toPosition(julianDay);
		setPosition(target);
		CalendarDelegate refill = getRefill();
		if(refill instanceof CalendarRenderer) {
			((CalendarRenderer) refill).releaseCache(target);
		}
		applySelection(null, false);
		refresh();
	}

	public void setPosition(float position) {
		this.position = position;
	}

	/**
	 * Runs on the worker thread for every message sent through workerHandler. It returns false in
	 * all cases, and only MSG_START_DRAW (or a cell selection falling through to it) actually
	 * draws.
	 */
	@Override
	public boolean handleMessage(Message msg) {
		CalendarLayout selection = getSelection();
		CalendarDelegate refill = this.refill;

		Float newPosition = null;
		switch(msg.what) {
		// Installs the scroller, samples it 1 ms ahead as the starting frame and clears the
		// selection; the draw posted here starts the frame loop in MSG_START_DRAW.
		case MSG_MOVE_ANIMATED: {
			float startPosition;
			synchronized (lock) {
				scroller = (SelectionView.AnimatedValue)msg.obj;
				startPosition = scroller.valueAt(System.currentTimeMillis() + 1L);
			}
			setSelection(null);
			postPosition(startPosition);
			return false;
		}
		case MSG_SELECT_CELL:
			// Draws with the tapped cell from the message, because the selection field is set on
			// the main thread only after this message is queued.
			selection = (CalendarLayout) msg.obj;
			msg.obj = getPosition();
			// fall through
		case MSG_START_DRAW:
			// Before layout the measured size is zero; the draw is skipped, and a later
			// surfaceChanged or refresh redraws.
			if(getMeasuredWidth() > 0 && getMeasuredHeight() > 0) {
				if(refill instanceof CalendarRenderer) {
					float oldPosition = position;
					final CalendarItem target = MonthItem.fromFloat(oldPosition);
					// Only whole positions update the theme and notify the position listener, so
					// mid-scroll frames stay silent. Example: 12.0 notifies, 12.5 does not.
					final boolean scaled = (oldPosition % 1f != 0);
					if(!scaled) {
						// Apply theme changed
						ThemeManager.getInstance().setSelection(
								refill.getStateProvider(), target.getYear(), target.getMonth(), target.getTag());
						// The listener is notified only for items the delegate contains. The
						// runnable re-reads the field because it may be cleared before the post
						// runs.
						if(refill.containsItem(target) && changePositionListener != null) {
							uiHandler.post(new Runnable() {
								@Override
								public void run() {
									SelectionHost.CurrentPositionListener listener = changePositionListener;
									if (listener != null) {
										listener.onPositionChanged(target);
									}
								}
							});
						}
					}

					final SurfaceHolder holder = getHolder();
					// lockCanvas can return null when the surface is not ready; the frame is then
					// skipped, but the animation step below still runs.
					Canvas canvas = holder.lockCanvas();
					if (canvas != null) {
						try {
							// Clear entire canvas
							canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
							// Update selection view
							((CalendarRenderer) refill).setLayout(selection);
							((CalendarRenderer) refill).drawPage(getContext(), canvas, oldPosition, MonthItem.fromFloat(oldPosition), this);
						} catch (Exception e) {
							if(BuildConfigReader.DEBUG) Log.e(TAG, "Failed to draw canvas", e);
						} finally {
							// Posting in finally keeps a drawing exception from leaving the
							// surface locked.
							holder.unlockCanvasAndPost(canvas);
						}
					}

					// The unlocked check is a fast path; the field is read again under lock
					// because the main thread may replace or clear it.
					if(scroller != null) {
						synchronized (lock) {
							final SelectionView.AnimatedValue scroller = this.scroller;
							if (scroller != null) {
								// A finished scroller schedules no more frames, and it is cleared
								// only once isAtTarget is true. Each next frame is sent with a 1
								// ms delay and replaces any pending draw.
								newPosition = scroller.isFinished() ? null : Float.valueOf(scroller.valueAt(System.currentTimeMillis()));
								if (scroller.isAtTarget()) {
									this.scroller = null;
								}
							}
						}
						if(newPosition != null) {
							sendPosition(newPosition, 1);
							if(BuildConfigReader.DEBUG) Log.d("caldraw", "newPosition:" + newPosition);
						}
					}
				} else if(refill == null) {
					if(BuildConfigReader.DEBUG) Log.d(TAG, "skiped to draw: refill is null");
				}
			} else {
				if(BuildConfigReader.DEBUG) Log.d(TAG, "skiped to draw: view size is indefinite.");
			}
			break;
		}
		return false;
	}

	/**
	 * Reads the field without the lock; it is true from MSG_MOVE_ANIMATED until the worker sees
	 * the scroller at its target.
	 */
	public boolean isAnimating() {
		return scroller != null;
	}

	/**
	 * Resets the delegate but keeps it assigned.
	 */
	public void releaseRefill() {
		CalendarDelegate refill = this.refill;
		if(refill != null) {
			refill.reset();
		}
	}

	@Override
	public void setRefill(CalendarDelegate value) {
		if(!(value instanceof CalendarRenderer)) {
			throw new IllegalArgumentException("Supported CustomDrawRefill only.");
		}
		if(BuildConfigReader.DEBUG) Log.d(TAG, String.format("setRefill(%s)", value.getClass().getSimpleName()));
		if(!value.equals(refill)) {
			if(refill != null) {
				refill.reset();
			}

			refill = value;
			if(BuildConfigReader.DEBUG) Log.d(TAG, "Changed to new refill");
			fireStateChanged(STATE_REFILL_CHANGED, null);
			if(BuildConfigReader.DEBUG) Log.d(TAG, "call forceLayout()");
			forceLayout();
			requestLayout();
		}
	}

	/**
	 * Sets only the field; nothing is drawn until a draw message is sent.
	 */
	private void applyPosition(CalendarItem position) {
		setPosition(position.getPosition());
	}

	protected void postState(int state) {
		postFireStateChanged(state, null);
	}

	/**
	 * Calls the listener on the calling thread; there is no event if no listener is set.
	 */
	protected void fireStateChanged(int state, Bundle bundle) {
		if(stateChangedListener != null) {
			if(BuildConfigReader.DEBUG) Log.d(TAG, String.format("fireStateChanged(%d, %s)", state, bundle));
			stateChangedListener.onStateChanged(this, state, bundle);
		}
	}

	/**
	 * Defers the listener call to the main looper, with state and bundle captured as finals.
	 */
	protected void postFireStateChanged(final int state, final Bundle bundle) {
		if(BuildConfigReader.DEBUG) {
			Log.d(TAG, String.format("postFireStateChanged(%d, %s)", state, bundle));
			Log.d("caldraw", String.format("postFireStateChanged(%d, %s)", state, bundle));
		}
		uiHandler.post(new Runnable() {
			@Override
			public void run() {
				if(BuildConfigReader.DEBUG) Log.d(TAG, String.format("run postFireStateChanged(%d, %s)", state, bundle));
				fireStateChanged(state, bundle);
			}
		});
	}

	/*
		Listeners
	 */
	@Override
	public void setOnStateChangedListener(SelectionHost.StateChangeListener listener) {
		this.stateChangedListener = listener;
	}

	@Override
	public void setOnChangeCurrentPositionListener(SelectionHost.CurrentPositionListener listener) {
		this.changePositionListener = listener;
	}

	@Override
	public void setOnHeaderClickedListener(SelectionHost.HeaderClickListener listener) {
		this.headerClickListener = listener;
	}

	@Override
	public void setOnCellClickedListener(SelectionHost.CellClickListener listener) {
		this.cellClickListener = listener;
	}

	/**
	 * Coalescing flags for scheduleRedraw: deferred means a delayed refresh is pending, and
	 * requested means another call came in while it was pending.
	 */
	private boolean redrawDeferred = false;
	private boolean redrawRequested = false;

	private void deferRedraw() {
		this.redrawDeferred = true;
	}

	private boolean isRedrawDeferred() {
		return this.redrawDeferred;
	}

	private void resumeRedraw() {
		this.redrawDeferred = false;
	}

	private boolean isRedrawRequested() {
		return this.redrawRequested;
	}

	private void requestRedraw() {
		this.redrawRequested = true;
	}

	private void cancelRedrawRequest() {
		this.redrawRequested = false;
	}

	/**
	 * Throttles refreshes. The first call refreshes after the delay; calls made meanwhile only set
	 * the request flag, which causes one more refresh right after. Example: calls at 0 ms (delay
	 * 100), 20 ms and 50 ms give one refresh at 100 ms and one follow-up. The weak reference keeps
	 * the pending runnable from holding the view alive.
	 */
	public void scheduleRedraw(long delay) {
		if (isRedrawDeferred()) {
			requestRedraw();
		} else {
			deferRedraw();
			final WeakReference<CalendarView> selfRef = new WeakReference<>(this);
			uiHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					final CalendarView self = selfRef.get();
					if (self == null) return;

					self.refresh();
					self.resumeRedraw();
					if (self.isRedrawRequested()) {
						self.cancelRedrawRequest();
						self.scheduleRedraw(0);
					}
				}
			}, delay);
		}
	}

	public float getPosition() {
		return position;
	}

	public void redrawAtCurrent() {
		postPosition(position);
	}

	public void postPosition(float position) {
		sendPosition(position, 0);
	}

	/**
	 * ui is a delay in milliseconds, and values of 0 or less send at once. The position is stored
	 * even with no worker, so the next draw uses it. A new message replaces any pending draw.
	 */
	public void sendPosition(float position, int ui) {
		this.position = position;
		final Handler handler = workerHandler;
		if(handler != null) {
			Message msg = handler.obtainMessage(MSG_START_DRAW, 0, 0, position);
			handler.removeMessages(MSG_START_DRAW);
			if(ui > 0) {
				handler.sendMessageDelayed(msg, ui);
			} else {
				handler.sendMessage(msg);
			}
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		if(BuildConfigReader.DEBUG) Log.d(TAG, String.format("surfaceChanged(holder, %d, %d, %d)", format, width, height));
		if(surfaceWidth != width || surfaceHeight != height) {
			this.surfaceWidth = width;
			this.surfaceHeight = height;
			final Bundle args = new Bundle();
			args.putInt("width", width);
			args.putInt("height", height);
			postFireStateChanged(STATE_SIZE_CHANGED, args);
		} else {
			if(BuildConfigReader.DEBUG) Log.d(TAG, String.format("surface not Changed"));
		}

		CalendarDelegate refill = this.refill;
		if(refill != null && surfaceWidth > 0 && surfaceHeight > 0) {
			refill.layoutFor(getContext(), surfaceWidth, surfaceHeight);
			final Handler handler = workerHandler;
			if(handler != null) {
				Message msg = handler.obtainMessage(MSG_START_DRAW, position);
				handler.removeMessages(MSG_START_DRAW);
				handler.sendMessage(msg);
			}
		}
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		if(BuildConfigReader.DEBUG) Log.d(TAG, String.format("surfaceCreated(holder)"));
		if(workerHandler == null) {
			synchronized(this) {
				if(workerHandler == null) {
					HandlerThread thread = new HandlerThread("CalendarView:message");
					AppUtils.installUncaughtHandler(getContext(), thread);
					thread.start();
					workerHandler = new Handler(thread.getLooper(), this);
				}
			}
		}
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		if(BuildConfigReader.DEBUG) Log.d(TAG, "surfaceDestroyed");
		if(workerHandler != null) {
			synchronized(this) {
				Thread thread = workerHandler.getLooper().getThread();
				workerHandler = null;
				if(thread instanceof HandlerThread) {
					((HandlerThread)thread).quitSafely();
				} else {
					thread.interrupt();
				}
			}
		}
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		getHolder().addCallback(this);
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		SurfaceHolder holder = getHolder();
		holder.removeCallback(this);
		releaseRefill();
	}

	@Override
	public void onChanged2(ThemeController changed) {
		refresh();
	}

	private static final String TAG = "CalendarView";
	/**
	 * Message ids for workerHandler; the STATE_ values below are codes passed to the state
	 * listener.
	 */
	private static final int MSG_START_DRAW = 1;
	private static final int MSG_MOVE_ANIMATED = 2;
	private static final int MSG_SELECT_CELL = 3;

	private static final int STATE_SIZE_CHANGED = 2;
	private static final int STATE_REFILL_CHANGED = 3;
	private static final int STATE_LAYOUT_SELECTED = 5;
	private static final int STATE_ANIMATION_STOP = 6;

	/**
	 * Boxed fields so null means absent; readExtra and writeExtra must keep the same year, month,
	 * day order.
	 */
	protected static class SavedState extends IViewInstanceState.ViewSavedState {
		public Integer year;
		public Integer month;
		public Integer day;

		@SuppressWarnings("UnusedDeclaration")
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

		SavedState(Parcelable superState) {
			super(superState);
		}

		SavedState(Parcel in) {
			super(in, SavedState.class.getClassLoader());
		}

		@Override
		protected void readExtra(Parcel in) {
			year = ParcelUtils.readIntegerObject(in);
			month = ParcelUtils.readIntegerObject(in);
			day = ParcelUtils.readIntegerObject(in);
		}

		@Override
		protected void writeExtra(Parcel out, int flags) {
			ParcelUtils.writeIntegerObject(out, year);
			ParcelUtils.writeIntegerObject(out, month);
			ParcelUtils.writeIntegerObject(out, day);
		}
	}

	/**
	 * A full date restores a CalendarDate, year and month restore a MonthItem, and anything else
	 * falls back to the current month. Only the position is set; nothing is drawn here.
	 */
	@Override
	protected void onRestoreInstanceState(Parcelable state) {
		if (!(state instanceof SavedState)) {
			super.onRestoreInstanceState(state);
			return;
		}

		SavedState savedState = (SavedState)state;
		super.onRestoreInstanceState(savedState.getSuperState());

		CalendarItem instant = null;
		if (savedState.year != null && savedState.month != null && savedState.day != null) {
			instant = new CalendarDate(savedState.year, savedState.month, savedState.day);
		} else if (savedState.year != null && savedState.month != null) {
			instant = new MonthItem(savedState.year, savedState.month);
		} else {
			TzDateTime now = new TzDateTime();
			now.setNow();
			instant = new MonthItem(now);
		}
		applyPosition(instant);
	}

	@Override
	protected Parcelable onSaveInstanceState() {
		SavedState ss = new SavedState(super.onSaveInstanceState());

		CalendarItem instant = (refill != null ? refill.getSelectedItem() : null);
		ss.year = (instant != null && instant.isMonthBased() ? instant.getYear() : null);
		ss.month = (instant != null && instant.isDayBased() ? instant.getMonth() : null);
		ss.day = (instant != null && instant.isWeekBased() ? instant.getDay() : null);

		return ss;
	}

	/**
	 * Maps a touch to a column and row, after subtracting the page's padding from y when a page
	 * exists. Example: width 700 gives cell size 100; x=250, y=430 with 30 padding gives column 2,
	 * row 4. Anything outside 7 columns by 6 rows returns null.
	 */
	public CalendarLayout cellAt(float x, float y) {
		final int w = getWidth(), h = getHeight();
		if(refill instanceof CalendarRenderer) {
			final MonthLayout layout = ((CalendarRenderer) refill).getPage(refill.getSelectedItem());
			y -= (layout != null ? (int)(layout.getTopPadding() + layout.getBottomPadding()) : 0);
		}

		// Cells are square, seven per row
		final float a = w / 7;

		int j = (int)(x / a), i = (int)(y / a);
		if(j >= 0 && i >= 0 && j <= 6 && i <= 5) {
			return new CalendarLayout(j, i);
		}

		return null;
	}

	@Override
	public void setSelection(CalendarLayout location) {
		applySelection(location, true);
	}

	/**
	 * Clears the selection first. A non-zero flinging sends an AnimatedValue from the stored
	 * position to the target, 1 ms later; zero sends a plain draw message.
	 */
	public void moveTo(float position, float flinging) {
		if(BuildConfigReader.DEBUG) Log.d(TAG, String.format("moveTo(%f, %f)", position, flinging));
		if(BuildConfigReader.DEBUG) Log.d("caldraw", String.format("moveTo(%f, %f)", position, flinging));
		setSelection(null);
		final Handler handler = workerHandler;
		if (handler != null) {
			int what;
			Message msg;
			long delay = 0L;
			if (flinging != 0) {
				what = MSG_MOVE_ANIMATED;
				msg = handler.obtainMessage(what, new SelectionView.AnimatedValue(this.position, position, flinging));
				delay = 1L;
			} else {
				what = MSG_START_DRAW;
				msg = handler.obtainMessage(what, position);
			}
			if (delay > 0) {
				handler.sendMessageDelayed(msg, delay);
			} else {
				handler.sendMessage(msg);
			}
		}
	}

	/**
	 * Only horizontal distance moves the page. Example: width 1080 and a 108 px drag add 0.1.
	 */
	public void scrollBy(float distanceX, float distanceY) {
		postPosition(position + distanceX * unitPerPixel);
	}

	/**
	 * cellClickListener is told on every call, even when unchanged, along with the previous
	 * location. The state event and optional redraw happen only on change; args hold column, row
	 * and, when the page can resolve it, the Julian date.
	 */
	public void applySelection(CalendarLayout location, boolean refresh) {
		if(cellClickListener != null) {
			cellClickListener.onCellClicked(this, getRefill(), location, previousSelection);
			previousSelection = location;
		}

		if (!CompareUtils.objectsEqual(selection, location)) {
			selection = location;
			CalendarDelegate refill = this.refill;

			Bundle args = new Bundle();
			if(location != null) {
				args.putFloat("x", location.column);
				args.putFloat("y", location.row);
				if(refill instanceof CalendarRenderer) {
					final MonthLayout layout = ((CalendarRenderer) refill).getPage(refill.getSelectedItem());
					if(layout != null) {
						final Integer date = layout.julianAt(location.column, location.row);
						if (date != null) {
							args.putInt("date", date);
						}
					}
				}
			}
			fireStateChanged(STATE_LAYOUT_SELECTED, args);
			if(refresh) {
				redrawAtCurrent();
			}
		}
	}

	@Override
	public CalendarLayout getSelection() {
		return selection;
	}

	@Override
	public CalendarDelegate getRefill() {
		return refill;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		if(BuildConfigReader.DEBUG) Log.d(TAG, String.format("onMeasure(%d[%d], %d[%d])",
			MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.getMode(widthMeasureSpec),
			MeasureSpec.getSize(heightMeasureSpec), MeasureSpec.getMode(heightMeasureSpec)));
		CalendarDelegate refill = this.refill;
		if(refill != null) {
			if(BuildConfigReader.DEBUG) Log.d(TAG, "measuring the refill's size");
			final int refillMode = MeasureSpec.getMode(widthMeasureSpec);
			final int refillModeH = MeasureSpec.getMode(heightMeasureSpec);
			final int refillWidth = MeasureSpec.getSize(widthMeasureSpec);
			final int refillHeight = MeasureSpec.getSize(heightMeasureSpec);
			refill.layoutFor(getContext(), refillWidth, refillHeight);

			if(BuildConfigReader.DEBUG) Log.d(TAG, "refw:" + refill.getStartIndex() + " refh:" + refill.getCount());
			setMeasuredDimension(refill.getStartIndex(), refill.getCount());
			surfaceWidth = refill.getStartIndex();
			surfaceHeight = refill.getCount();
			unitPerPixel = 1f / refill.getStartIndex();
		} else {
			setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.getSize(heightMeasureSpec));
		}
	}

	/**
	 * Converts a Julian day to its month's position, dropping the day.
	 */
	public int toPosition(int startJuliday) {
		TzDateTime calc = new TzDateTime(startJuliday);
		return new MonthItem(calc).getPosition();
	}

	/*
		onTouchEvent
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch(event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			if(isAnimating()) {
				pauseAnimation();
			}
			break;
		case MotionEvent.ACTION_UP:
			if(isAnimating()) {
				advanceAnimation();
			} else {
				CalendarLayout loc = cellAt(event.getX(), event.getY());
				if (loc != null) {
					// applySelectionよりも先に呼ぶ
					final Handler handler = workerHandler;
					if(handler != null) {
						handler.sendMessage(handler.obtainMessage(MSG_SELECT_CELL, loc));
					}

					setSelection(loc);
				}
			}
			break;
		}
		boolean consumedAction = false;
		if(gestureDetector != null) {
			consumedAction = gestureDetector.onTouchEvent(event);
		}

		// スクロール後やクリック処理後に位置を補正
		if(!consumedAction && event.getAction() == MotionEvent.ACTION_UP) {
			float current = getPosition();
			if(current % 1f > 0) {
				float target = Math.round(current);
				moveTo(target, 0.005f * (current <= target ? 1 : -1));
			}
			return true;
		}
		return consumedAction;
	}

	@Override
	public boolean performClick() {
		super.performClick();
		return false;
	}

	/**
	 * Finishes the scroller but keeps it assigned, so isAnimating stays true.
	 */
	public void pauseAnimation() {
		if(scroller != null) {
			synchronized (lock) {
				if (scroller != null) {
					scroller.finish();
				}
			}
		}
	}

	/**
	 * Replaces the scroller with its copy and queues a draw at the old scroller's current value,
	 * without dropping pending draws.
	 */
	public void advanceAnimation() {
		if(scroller != null) {
			synchronized (lock) {
				final SelectionView.AnimatedValue scroller = this.scroller;
				if (scroller != null) {
					this.scroller = scroller.copy();
					final Handler handler = this.workerHandler;
					if (handler != null) {
						handler.sendMessage(handler.obtainMessage(MSG_START_DRAW, scroller.valueAt(System.currentTimeMillis())));
					}
				}
			}
		}
	}

	@Override
	public void onAnimationUpdate(CalendarDelegate refill, float position) {
		onAnimationStart(refill, position, 0);
	}

	@Override
	public void onAnimationStart(CalendarDelegate refill, float position, long duration) {
		scheduleRedraw(duration);
	}

	@Override
	public void onAnimationEnd(CalendarDelegate refill, float position) {
		if(BuildConfigReader.DEBUG) Log.d(TAG, "onDrawFinished send MESSAGE_START_DRAW[1]");
		if(BuildConfigReader.DEBUG) Log.d("caldraw", "onDrawFinished send MESSAGE_START_DRAW[1]");
		if(MonthItem.fromFloat(position).equals(refill.getSelectedItem())) {
			redrawAtCurrent();
		}
		if(position % 1f == 0) {
			postState(STATE_ANIMATION_STOP);
		}
	}

	@Override
	public void postOnUiThread(Runnable r, long delay) {
		uiHandler.postDelayed(r, delay);
	}
}
