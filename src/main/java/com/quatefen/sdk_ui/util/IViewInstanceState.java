/*
 * Base for a view's Parcelable saved state. writeToParcel writes the parent state first and then
 * the subclass's extras, and the Parcel constructor reads them back in that order, so writeExtra
 * and readExtra must mirror each other. EMPTY stands for "no parent state".
 */
package com.quatefen.sdk_ui.util;

import android.os.Parcel;
import android.os.Parcelable;

import app.util.ParcelUtils;

/**
 * A view that saves its instance state in a {@link ViewSavedState}.
 */
public interface IViewInstanceState {

	abstract class ViewSavedState
			implements Parcelable {


		/** インスタンス状態 */
		private final Parcelable superState;


		@Override
		public int describeContents() {
			return 0;
		}
 
		@Override
		public final void writeToParcel(Parcel out, int flags) {
			ParcelUtils.writeParcelable(out, this.superState, flags);
			// Extras always follow the parent state, so a subclass's readExtra sees the parcel
			// positioned just after it.
			writeExtra(out, flags);
		}
		protected abstract void writeExtra(Parcel out, int flags);
	
	
	
	
		/**
		 * 空の{@link ViewSavedState}です。
		 */
		public final static ViewSavedState
				EMPTY = new ViewSavedState() {
			@Override
			protected void readExtra(Parcel in) {
			}
			@Override
			protected void writeExtra(Parcel out, int flags) {
			}
		};
		private ViewSavedState() {
			this.superState = null;
		}


		/**
		 * コンストラクタ
		 * @param superState インスタンス状態 (not null)
		 */
		protected ViewSavedState(final Parcelable	superState) {
			if (superState == null)
				throw new IllegalArgumentException("superState must not be null");
		
			// EMPTY is kept as null, so the parcel carries null for it, and the Parcel constructor
			// turns that null back into EMPTY.
			this.superState = (superState != EMPTY ? superState : null);
		}
		/**
		 * コンストラクタ
		 * @param in {@link Parcel}
		 * @param classLoader {@link ClassLoader}
		 */
		protected ViewSavedState(final Parcel	in, final ClassLoader	classLoader) {

			Parcelable superState = (Parcelable) ParcelUtils.readParcelable(in, classLoader);
			// A state restored through this constructor never holds null; a null read from the
			// parcel becomes EMPTY.
			this.superState = (superState != null ? superState : EMPTY);

			// readExtra runs inside the base constructor, before any subclass field initializer or
			// constructor body, so it must not rely on subclass fields being set yet.
			readExtra(in);
		}
		protected abstract void readExtra(Parcel in);
		/**
		 * インスタンス状態を取得します。
		 * @return インスタンス状態
		 */
		public final Parcelable getSuperState() {
			return this.superState;
		}
	
	}

}
