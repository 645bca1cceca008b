/*
 * Forces the FrameLayout to measure as a square, with the side length taken from the width, the
 * height, or the shorter or longer of the two, as an AdjustMode chooses. The mode is read from the
 * adjust XML attribute, can be changed with setAdjust, and is kept across state saving by
 * SavedState, which writes its integer value. With no mode set, the width decides.
 */
package com.quatefen.open.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.quatefen.agenda.R;
import com.quatefen.sdk_ui.util.IViewInstanceState;

import app.util.ParcelUtils;

public class SquareView extends FrameLayout {

	/**
	 * Each mode carries the integer used both in XML and in saved state; valueOfSelf maps that
	 * integer back to a mode.
	 */
	public enum AdjustMode {
		/** 幅に合わせる */
		WIDTH(0),
		/** 高さに合わせる */
		HEIGHT(1),
		/** 短い辺に合わせる */
		SHORT_SIDE(2),
		/** 長い辺に合わせる */
		LONG_SIDE(3),
		;

		public final Integer value;

		AdjustMode(Integer value) {
			this.value = value;
		}

		/**
		 * Returns the mode whose value equals the given integer, or null for any unmatched or null
		 * input, which onMeasure treats like WIDTH.
		 */
		public static AdjustMode valueOfSelf(Integer value) {
			for(AdjustMode self : values()) {
				if(self.value.equals(value)) {
					return self;
				}
			}
			return null;
		}

		public Integer value() {
			return value;
		}
	}

	/** 正方形にする場合の一辺の長さの決定モード */
	private AdjustMode adjust;

	public SquareView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context, attrs, 0);
	}

	public SquareView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		init(context, attrs, defStyleAttr);
	}

	protected void init(Context context, AttributeSet attrs, int defStyleAttr) {
		readAttributes(context, attrs);
	}

	protected void readAttributes(Context context, AttributeSet attrs) {
		if(attrs==null) return;

		TypedArray a = null;
		try {
			a = context.obtainStyledAttributes(attrs, R.styleable.SquareView);
			// Reads the adjust attribute with a default of -1. A missing attribute matches no mode,
			// so adjust stays null.
			this.adjust = AdjustMode.valueOfSelf(a.getInteger(R.styleable.SquareView_adjust, -1));
		} finally {
			if(a!=null) {
				a.recycle();
			}
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// getDefaultSize gives the spec size for AT_MOST and EXACTLY specs and the suggested
		// minimum for UNSPECIFIED, so an unbounded side comes out as that minimum.
		try {
			int size = getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec);
			int height = getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec);
			// HEIGHT takes the height, SHORT_SIDE the shorter side and LONG_SIDE the longer side;
			// WIDTH and null keep the width. A view
			// 300 wide and 500 high becomes 300x300, or 500x500 under HEIGHT.
			if(AdjustMode.HEIGHT.equals(getAdjust())) {
				size = height;
			} else if(AdjustMode.SHORT_SIDE.equals(getAdjust())) {
				size = Math.min(size, height);
			} else if(AdjustMode.LONG_SIDE.equals(getAdjust())) {
				size = Math.max(size, height);
			}
			// Both specs become EXACTLY the same size, so children are measured inside a square
			// whatever the parent offered.
			widthMeasureSpec = MeasureSpec.makeMeasureSpec(size, MeasureSpec.EXACTLY);
			heightMeasureSpec = MeasureSpec.makeMeasureSpec(size, MeasureSpec.EXACTLY);
		} finally {
			// Running in finally means super.onMeasure always records a measured size, even if
			// computing the square throws.
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}

	public AdjustMode getAdjust() { return adjust; }

	/**
	 * requestLayout makes the new mode apply on the next measure pass.
	 */
	public void setAdjust(AdjustMode adjust) {
		this.adjust = adjust;
		requestLayout();
	}

	@Override
	protected void onRestoreInstanceState(Parcelable state) {
		// A state not created by this class's onSaveInstanceState goes straight to the superclass
		// and leaves adjust unchanged.
		if (!(state instanceof SavedState)) {
			super.onRestoreInstanceState(state);
			return;
		}
		SavedState s = (SavedState) state;
		super.onRestoreInstanceState(s.getSuperState());
		this.adjust = s.adjust;
	}

	@Override
	protected Parcelable onSaveInstanceState() {
		Parcelable superState = super.onSaveInstanceState();
		SavedState ss = new SavedState(superState);
		ss.adjust = this.adjust;
		return ss;
	}

	/**
	 * Carries the adjust mode alongside the superclass state; a null mode is written as a null
	 * integer and read back as null.
	 */
	protected static class SavedState extends IViewInstanceState.ViewSavedState {
		public AdjustMode adjust;

		SavedState(Parcelable superState) {
			super(superState);
		}

		SavedState(Parcel in) {
			super(in, SavedState.class.getClassLoader());
		}

		@Override
		protected void readExtra(Parcel in) {
			this.adjust = AdjustMode.valueOfSelf(ParcelUtils.readIntegerObject(in));
		}

		@Override
		protected void writeExtra(Parcel out, int flags) {
			ParcelUtils.writeIntegerObject(out, this.adjust == null ? null : this.adjust.value());
		}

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
	}
}
