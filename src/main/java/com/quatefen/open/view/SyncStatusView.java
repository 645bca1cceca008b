/*
 * Shows sync progress as a status line, a name and a count, driven by SyncPhase progress callbacks
 * that may arrive on any thread. Each callback is posted to a main-looper Handler, and the first
 * one to get past the parameter check inflates the content layout. Bit 1 of statusFlags marks the
 * view as showing: a phase other than FINISH sets it, plays the show animation once and rewrites
 * the three texts, while FINISH clears it and queues the hide animation for when the main queue is
 * idle. The animation callbacks make the view VISIBLE when the show animation starts and GONE when
 * the hide animation ends.
 */
package com.quatefen.open.view;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.MessageQueue;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;

import agreement.ContentViewBinder;

import com.quatefen.agenda.R;
import com.quatefen.sdk_sync.SyncPhase;
import com.quatefen.sdk_ui.widget.JTextView;

/**
 * 同期状況を表示するViewGroup。
 * 中身は最初の状態通知を受けるまでインフレートしない。
 */
public class SyncStatusView extends FrameLayout implements SyncPhase.SyncProgressCallback, Animation.AnimationListener {

	/* 領域 */
	private ViewGroup container;
	private JTextView statusText;
	private JTextView nameText;
	private JTextView numberText;
	/* アニメーション */
	private Animation showAnimation;
	private Animation hideAnimation;
	/* 非同期処理用 */
	private Handler handler;
	/* ステータスフラグ */
	private int statusFlags;
	/** インフレート済判定 */
	private boolean inflated;

	public SyncStatusView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.ensureHandler();
	}
	public SyncStatusView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.ensureHandler();
	}

	/**
	 * メインスレッドのHandlerを用意
	 */
	private void ensureHandler() {
		// Uses the main looper rather than the calling thread's, so onProgress may be called from
		// any thread and still update views on the UI thread.
		if(handler==null) {
			handler = new Handler(Looper.getMainLooper());
		}
	}

	/**
	 * 件数表示の文言を取得
	 *
	 * @param context コンテキスト
	 * @param phase 状態
	 * @param param param
	 * @return 表示文言
	 */
	private CharSequence getNumberText(Context context, SyncPhase phase, Bundle param) {
		// Without params there is no count to show, so the text is blank.
		if(param==null) {
			return "";
		}
		// A page of zero or more switches to the per-page keys and the three-argument format. For
		// example, page 2, count_page 5 and total_page 20 fill format_2 with 5, 20 and 2. Without
		// a page, count and total fill format_1, and a missing count or total, read as -1, yields
		// an empty string.
		int page = param.getInt("page", -1);
		int count;
		int total;
		if(page<0) {
			count = param.getInt("count", -1);
			total = param.getInt("total", -1);
		} else {
			count = param.getInt("count_page", -1);
			total = param.getInt("total_page", -1);
		}
		if(count>=0 && total>=0) {
			if(page<0) {
				return context.getString(R.string.sync_status_number_text_format_1, count, total);
			} else {
				return context.getString(R.string.sync_status_number_text_format_2, count, total, page);
			}
		}
		return "";
	}

	/**
	 * 状態の文言を取得
	 *
	 * @param context コンテキスト
	 * @param phase 状態
	 * @return 表示文言
	 */
	private CharSequence getStatusText(Context context, SyncPhase phase) {
		// DOWNLOAD_INVITATIONS_START reuses the prepare text, FINISH shows nothing, and every
		// other phase gets the general sync text.
		switch(phase) {
		case PREPARE_START:
			return context.getString(R.string.sync_status_text_prepare_start);
		case DOWNLOAD_INVITATIONS_START:
			return context.getString(R.string.sync_status_text_prepare_start);
		case FINISH:
			return "";
		default:
			return context.getString(R.string.sync_status_text);
		}
	}

	/**
	 * 中身の表示を準備
	 */
	private void ensureViews() {
		// Inflates at most once. The container is inflated against this view for its layout params
		// but attached by addView, then scaled. Both animations are loaded here, before any
		// callback starts them.
		if(inflated) {
			return;
		}
		Context context = getContext();

		this.container = (ViewGroup) LayoutInflater.from(context).inflate(R.layout.content_sync_status, this, false);
		this.statusText = (JTextView) container.findViewById(R.id.sync_status_status_text);
		this.nameText = (JTextView) container.findViewById(R.id.sync_status_name_text);
		this.numberText = (JTextView) container.findViewById(R.id.sync_status_number_text);
		this.addView(container);
		ContentViewBinder.scaleView(this.container);

		this.showAnimation = AnimationUtils.loadAnimation(context, R.anim.sync_state_view_visible);
		this.hideAnimation = AnimationUtils.loadAnimation(context, R.anim.sync_state_view_gone);

		inflated = true;
	}

	/**
	 * UIスレッドで状態を反映する
	 *
	 * @param phase 状態
	 * @param param param
	 */
	@Override
	public void onProgress(final SyncPhase phase, final Bundle param) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				// A phase other than FINISH that arrives without params is dropped before anything
				// is inflated or shown; FINISH is handled even without params.
				switch(phase) {
				case FINISH:
					break;
				default:
					if(param==null) {
						return;
					}
				}
				if(!inflated) {
					ensureViews();
				}
				if(phase==SyncPhase.FINISH) {
					// 終了状態の場合
					if((statusFlags & 1)!=0 ||
							getVisibility()!=View.GONE) {
						statusFlags = statusFlags & ~1;
						// Looper.myQueue is the main queue here, because this runs on the main
						// Handler. The hide starts only once that queue is idle, and returning
						// false removes the idle handler after its single run.
						MessageQueue queue = Looper.myQueue();
						queue.addIdleHandler(new MessageQueue.IdleHandler() {
							@Override
							public boolean queueIdle() {
								hideAnimation.setAnimationListener(SyncStatusView.this);
								clearAnimation();
								startAnimation(hideAnimation);
								return false;
							}
						});
					}
				} else {
					// 終了状態でない場合
					if((statusFlags & 1)==0) {
						statusFlags = statusFlags | 1;
						showAnimation.setAnimationListener(SyncStatusView.this);
						clearAnimation();
						startAnimation(showAnimation);
					}
					if((statusFlags & 1)==0) {
						// フラグが無い場合は表示を行わない
						Log.d("SSV", "already FINISH received. drop status: " + phase.name());
						return;
					}

					// Texts are set in white on every update, and any exception while building or
					// setting them is swallowed, leaving the previous texts in place.
					try {
						Context context = getContext();
						if(context==null) {
							return;
						}
						statusText.setText(getStatusText(context, phase));
						statusText.setTextColor(Color.WHITE);
						nameText.setText(getNameText(context, phase, param));
						nameText.setTextColor(Color.WHITE);
						numberText.setText(getNumberText(context, phase, param));
						numberText.setTextColor(Color.WHITE);
					} catch(Exception e) {
						// NOP
					}
				}
			}
		});
	}

	/**
	 * 名前表示の文言を取得
	 *
	 * @param context コンテキスト
	 * @param phase 状態
	 * @param param param
	 * @return 表示文言
	 */
	private CharSequence getNameText(Context context, SyncPhase phase, Bundle param) {
		if(param==null) {
			return "";
		}
		// A missing name key yields an empty string.
		return param.getString("name", "");
	}

	@Override
	public void onAnimationStart(Animation animation) {
		// Only the show animation changes visibility when it starts, so the view is visible while
		// it animates in; the hide animation leaves it visible until it ends.
		if(animation==showAnimation) {
			this.setVisibility(View.VISIBLE);
		}
	}
	@Override
	public void onAnimationEnd(Animation animation) {
		// The listener is detached after every animation, and onProgress sets it again before each
		// start.
		animation.setAnimationListener(null);
		if(animation==hideAnimation) {
			this.setVisibility(View.GONE);
		}
	}
	@Override
	public void onAnimationRepeat(Animation animation) {
	}
}
