/*
 * Base for side menu lists built on a sticky-header list: subclasses build their adapters in
 * createContents, free them in releaseAdapters and respond to the LifecycleCallback calls. init
 * builds the contents once and then runs refreshContents, which calls onStart, onStop and a theme
 * pass in that order. Detaching from the window releases the adapters, and onChanged2 repaints the
 * background from the current theme palette.
 */
package com.quatefen.open.view.sidemenu;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;

import androidx.fragment.app.Fragment;

import app.paging2.LifecycleCallback;
import app.theme.ThemeController;
import app.theme.ThemeManager;

import app.util.BuildConfigReader;
import app.util.ParcelUtils;

import com.quatefen.open.widget.JStickyHeaderListView;
import com.quatefen.sdk_ui.util.IViewInstanceState.ViewSavedState;

public abstract class SideListView extends JStickyHeaderListView implements LifecycleCallback {
	/** 初期コンテンツ生成フラグ */
    private boolean contentsCreated = false;
	/** インフレータ */
	private LayoutInflater inflater = null;
    /** ターゲットフラグメント */
    private Fragment targetFragment = null;


    /**
	 * コンストラクタ
	 * 
	 * @param context コンテキスト
	 */
	protected SideListView(final Context context, final AttributeSet attrs) {
		super(context, attrs);
	}

	/** {@inheritDoc} */
    protected SideListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
	 * 初期化を行う
	 */
	public void init() {
		// 既に生成済みならばすぐ抜ける
		if(contentsCreated) {
			// Unsynchronized fast path; the flag is checked again inside the lock, so two
			// concurrent calls build the contents only once.
			return;
		}

		// 構成作成
		synchronized(SideListView.this) {
			if (!contentsCreated) {
				// On failure contentsCreated stays false, so a later init call tries again.
				if(!createContents()) {
					if(BuildConfigReader.debug) Log.d(getClass().getSimpleName(), "Failed to create contents.");
					return;
				}
				refreshContents();
				// The flag is set only after the first refresh has run, still under the lock.
				contentsCreated =  true;
			}
		}
    }


    /**
     * 構成を生成する
     *
     * @return {@code true} 構成の生成に成功した場合
     */
    protected abstract boolean createContents();

	/**
	 * アダプタ類を解放する
	 */
	protected abstract void releaseAdapters();

	/**
	 * ビューのリフレッシュを行う
	 */
	public void refreshContents() {
        // In RightMenuListView both calls push the menu state into the adapters and re-apply
        // section visibility, then the theme pass runs with the current controller.
        onStart();
        onStop();
		onChanged2(ThemeManager.getInstance().getController());
	}

	/**
	 * インフレーターを取得する
	 * @return LayoutInflater
	 */
	protected LayoutInflater getLayoutInflater() {
		// Created lazily from the view's context with double-checked locking; later calls return
		// the same instance.
		if(inflater == null) {
			synchronized (this) {
				if(inflater == null) {
					inflater = LayoutInflater.from(getContext());
				}
			}
		}
		return inflater;
	}

	@Override
	protected void onDetachedFromWindow() {
		// Adapters are released before the parent's detach handling runs.
		releaseAdapters();
		super.onDetachedFromWindow();
	}

    /** {@inheritDoc} */
    @Override
    public void onRestoreInstanceState(final Parcelable state) {
        if(!(state instanceof SavedState)) {
            super.onRestoreInstanceState(state);
            return;
        }
        final SavedState ss = (SavedState)state;
        // Only the wrapped parent state is restored; the saved flag is not copied back into
        // contentsCreated.
        super.onRestoreInstanceState(ss.getSuperState());
    }

    /** {@inheritDoc} */
    @Override
    public Parcelable onSaveInstanceState() {
        final Parcelable superState = super.onSaveInstanceState();
        final SavedState ss = new SavedState(superState);
        // The saved field named expanded carries whether the contents were created.
        ss.expanded = this.contentsCreated;
        return ss;
    }

    protected static class SavedState extends ViewSavedState {
        public boolean expanded;

        SavedState(Parcelable superState) {
            super(superState);
        }

        SavedState(Parcel in) {
            super(in, SavedState.class.getClassLoader());
        }

        @Override
        protected void readExtra(Parcel in) {
            this.expanded = ParcelUtils.readBoolean(in, false);
        }

        @Override
        protected void writeExtra(Parcel out, int flags) {
            ParcelUtils.writeBooleanObject(out, expanded);
        }

        @SuppressWarnings("unused")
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

    /** リセットする */
    public abstract void reset();

    /** ターゲットフラグメントを設定する */
    public void setTargetFragment(Fragment fragment) {
        this.targetFragment = fragment;
    }

    /** ターゲットフラグメントを取得する */
    public final Fragment getTargetFragment() {
        return this.targetFragment;
    }

    /** {@inheritDoc} */
    @Override
    public void onChanged2(ThemeController controller) {
        super.onChanged2(controller);
        // The background is set after the parent's theme handling, from the controller's palette.
        setBackgroundColor(controller.getPalette().getBackgroundColor());
    }


    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
    }
}
