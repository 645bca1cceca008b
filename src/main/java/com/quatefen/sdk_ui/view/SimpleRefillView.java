/*
 * A frame layout that shows one child view built by its current CalendarDelegate, called the
 * refill. setRefill accepts only CalendarViewDelegate and resets the old delegate. It then
 * rebuilds the child, passing saved extras only when the delegate class matches the saved class
 * name. On the next idle moment of the message queue, it calls containsItem(null) if that delegate
 * is still current. Saved state records the selected item's year, month and day, the delegate
 * class name and a bundle. Restoring keeps the class name and bundle for the next setRefill.
 * Detaching from the window resets the delegate.
 */
package com.quatefen.sdk_ui.view;

import android.content.Context;
import android.os.Bundle;
import android.os.Looper;
import android.os.MessageQueue;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.quatefen.sdk_ui.util.IViewInstanceState;

import java.lang.ref.WeakReference;

import app.astro.ChangeListener;

import app.calendar.view.CalendarDate;
import app.calendar.view.CalendarDelegate;
import app.calendar.view.CalendarItem;
import app.calendar.view.CalendarLayout;
import app.calendar.view.CalendarViewDelegate;
import app.calendar.view.MonthItem;

import app.theme.ThemeController;

import app.util.BuildConfigReader;
import app.util.CompareUtils;
import app.util.ParcelUtils;
import app.util.TzDateTime;

@SuppressWarnings("unused")
public class SimpleRefillView extends FrameLayout implements SelectionHost,ChangeListener {
	public SimpleRefillView(Context context, AttributeSet attributeSet, int defStyle) {
		super(context, attributeSet, defStyle);
	}

	public void resetRefillView() {
		// Goes through setFlags, which calls onStart on the current view delegate.
		this.setFlags(false, false);
	}
	
	public void releaseRefill() {
		// Copied to a local before the null check and the reset call.
		final CalendarDelegate refill = this.refill;
		if (refill != null) {
			refill.reset();
		}
	}
	
	private CalendarDelegate refill;
	
	public void applySelection(CalendarLayout pt, boolean force) {
		// Skips work when the new selection equals the current one by CompareUtils.objectsEqual,
		// nulls included.
		if (!CompareUtils.objectsEqual(this.selection, pt)) {
			this.selection = pt;
			final CalendarDelegate delegate = this.refill;
			if (delegate != null && delegate.hasPendingUpdate()) {
				// When the delegate reports a pending update, column and row go in as floats under
				// "x" and "y"; a null selection leaves the bundle empty.
				Bundle extras = new Bundle();
				if (pt != null) {
					extras.putFloat("x", pt.column);
					extras.putFloat("y", pt.row);
				}
			}
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		// The delegate is reset after super has finished detaching.
		this.releaseRefill();
	}
	
	/**
	 * Carries the selected date parts, the delegate class name and its bundle across a save and
	 * restore.
	 */
	protected static class SavedState extends IViewInstanceState.ViewSavedState {
		SavedState(Parcel parcel) {
			super(parcel, SavedState.class.getClassLoader());
		}

		SavedState(Parcelable superState) {
			super(superState);
		}

		@Override
		protected void readExtra(Parcel parcel) {
			// The read order must match writeExtra field for field, or values land in the wrong
			// fields.
			this.year = ParcelUtils.readIntegerObject(parcel);
			this.month = ParcelUtils.readIntegerObject(parcel);
			this.day = ParcelUtils.readIntegerObject(parcel);
			this.refillClassName = ParcelUtils.readString(parcel);
			this.refillState = ParcelUtils.readBundle(parcel);
		}

		@Override
		protected void writeExtra(Parcel parcel, int flags) {
			ParcelUtils.writeIntegerObject(parcel, this.year);
			ParcelUtils.writeIntegerObject(parcel, this.month);
			ParcelUtils.writeIntegerObject(parcel, this.day);
			ParcelUtils.writeString(parcel, this.refillClassName);
			ParcelUtils.writeBundle(parcel, this.refillState);
		}

		/**
		 * The framework uses this creator to rebuild the state from a parcel.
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

		public Integer year;
		public Integer month;
		public Integer day;
		public String refillClassName;
		public Bundle refillState;
	}

	@Override
	protected Parcelable onSaveInstanceState() {
		Parcelable parent = super.onSaveInstanceState();
		SavedState savedState = new SavedState(parent);
		CalendarDelegate delegate = this.refill;
		CalendarItem crossing = delegate == null ? null : delegate.getSelectedItem();
		// Each part stays null unless the selected item reports its flag: year needs isMonthBased,
		// month needs isDayBased and day needs isWeekBased.
		savedState.year = (crossing == null || !crossing.isMonthBased()) ? null : Integer.valueOf(crossing.getYear());
		savedState.month = (crossing == null || !crossing.isDayBased()) ? null : Integer.valueOf(crossing.getMonth());
		savedState.day = (crossing == null || !crossing.isWeekBased()) ? null : Integer.valueOf(crossing.getDay());
		// The class name lets setRefill match the saved bundle to a delegate of the same type.
		savedState.refillClassName = delegate == null ? null : delegate.getClass().getName();
		savedState.refillState = new Bundle();
		// Only a CalendarViewDelegate fills the bundle; otherwise it is saved empty.
		if (delegate instanceof CalendarViewDelegate) {
			((CalendarViewDelegate) delegate).restoreState(savedState.refillState);
		}
		return savedState;
	}

	@Override
	protected void onRestoreInstanceState(Parcelable state) {
		// State of another type goes to super unchanged.
		if (!(state instanceof SavedState)) {
			super.onRestoreInstanceState(state);
			return;
		}
		SavedState savedState = (SavedState) state;
		super.onRestoreInstanceState(savedState.getSuperState());
		// All three parts give a full date, year and month give a month item, and anything else
		// falls back to the current month.
		if (savedState.year != null && savedState.month != null && savedState.day != null) {
			new CalendarDate(savedState.year.intValue(), savedState.month.intValue(), savedState.day.intValue());
		} else if (savedState.year != null && savedState.month != null) {
			new MonthItem(savedState.year.intValue(), savedState.month.intValue());
		} else {
			TzDateTime now = new TzDateTime();
			now.setNow();
			new MonthItem(now);
		}

		// Kept until the next setRefill, which uses the bundle only if the class names match.
		this.refillClassName = savedState.refillClassName;
		this.refillState = savedState.refillState;
	}

	private static final String TAG = SimpleRefillView.class.getSimpleName();
	private String refillClassName;

	private Bundle refillState;

	@Override
	public void setFlags(boolean uncache, boolean soon) {
		Context parent = this.getContext();
		CalendarDelegate delegate = this.refill;

		if (delegate instanceof CalendarViewDelegate) {
			((CalendarViewDelegate) delegate).onStart(parent);
		}
	}

	private CalendarLayout selection;
	@Override
	public void clear() {
		// Detaches the delegate but keeps the field, so getRefill still returns it.
		if (this.refill != null) {
			this.refill.onDetach();
		}
	}

	@Override
	public void onChanged2(ThemeController controller) {
	}

	@Override
	public CalendarDelegate getRefill() {
		return this.refill;
	}

	@Override
	public void setRefill(CalendarDelegate refill) {
		// A null argument also fails this check, because instanceof is false for null.
		if (!(refill instanceof CalendarViewDelegate)) {
			throw new IllegalArgumentException("Supported ViewRefill only.");
		}

		boolean debug = BuildConfigReader.debug;
		if (debug) {
			Log.d(TAG, String.format("setRefill(%s)", refill.getClass().getSimpleName()));
		}
		// Setting an equal delegate changes nothing; otherwise the old one is reset before it is
		// replaced.
		if (!refill.equals(this.refill)) {
			if (this.refill != null) {
				this.refill.reset();
			}
			this.refill = refill;
			if (debug) {
				Log.d(TAG, "Changed to new refill");
			}
			if (debug) {
				Log.d(TAG, "call forceLayout()");
			}
			CalendarViewDelegate viewRefill = (CalendarViewDelegate) refill;
		
			Bundle extras = this.refillState;
			// A bundle saved for another delegate class is dropped, so the new view starts without
			// extras.
			if (!refill.getClass().getName().equals(this.refillClassName)) {
				extras = null;
			}
			// Clears the frame so only the new view is shown.
			this.removeAllViews();
			View v = viewRefill.createViewWith(getContext(), extras);
			// A view that already has a parent is moved here, and the method returns without
			// onResume and without the idle callback.
			if (v.getParent() instanceof ViewGroup) {
				ViewGroup vg = (ViewGroup)v.getParent();
				vg.removeView(v);
				this.addView(v);
				return;
			} else {
				this.addView(v);
				viewRefill.onResume(this.getContext());
			}
			// Weak references keep the pending callback from holding the view or the delegate
			// alive.
			final WeakReference<SimpleRefillView> viewRef = new WeakReference<SimpleRefillView>(this);
			final WeakReference<CalendarViewDelegate> refillRef = new WeakReference<CalendarViewDelegate>(viewRefill);
			Looper.myQueue().addIdleHandler(new MessageQueue.IdleHandler() {
				@Override
				public boolean queueIdle() {
					SimpleRefillView view = viewRef.get();
					CalendarViewDelegate refill = refillRef.get();
					if (view != null && refill != null) {
						// Acts only if this delegate is still the current one when the queue goes
						// idle.
						if (refill.equals(view.getRefill())) {
							refill.containsItem(null);
						}
					}
					// Returning false removes the handler after a single run.
					return false;
				}
			});
		}
	}

	@Override
	public CalendarLayout getSelection() {
		return selection;
	}

	@Override
	public void setSelection(CalendarLayout pt) {
		// Always passes true for force.
		applySelection(pt, true);
	}

	@Override
	public void setCurrentPosition(int l) {
		if (this.refill != null) {
			// Converts l through TzDateTime into a CalendarDate, then resets the view through
			// setFlags.
			this.refill.containsItem(new CalendarDate(new TzDateTime(l)));
		}
		resetRefillView();
	}

	public SimpleRefillView(Context context) {
		super(context);
	}
}
