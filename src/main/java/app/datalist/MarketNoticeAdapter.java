/*
 * Cursor-backed list of market notifications. reload sets a loading flag and starts a
 * CursorLoadTask subclass, which queries off the main thread, swaps in the cursor, clears the flag
 * and runs one more reload if another call arrived meanwhile. bindView turns each row into a
 * ViewMarketNotification kept as the view's tag. onClick passes that tag to the adapter given
 * through setAdapter. The whole list forms one section whose caption shows the notice string.
 */
package app.datalist;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.quatefen.agenda.R;
import com.quatefen.open.market.ViewMarketNotification;
import com.quatefen.sdk_db.QuatefenContract;
import com.quatefen.sdk_ui.view.UniversalImageView;
import com.quatefen.sdk_ui.widget.JSignButton;
import com.quatefen.sdk_ui.widget.JTextView;
import com.quatefen.sdk_ui.widget.WeakContextCursorAdapter;

import java.lang.ref.WeakReference;

import agreement.ContentViewBinder;
import agreement.ParallelAsyncTask;
import agreement.SectionViews;

import app.dao.TypedCursor;
import app.icon.SelectorIconDrawable;
import app.listing.SectionAdapter;
import app.paging2.AdapterHolder;
import app.paging2.MarketNotificationCallback;
import app.paging2.Reloadable;

/**
 * マーケット通知アダプタのベースクラス.
 */
public class MarketNoticeAdapter extends WeakContextCursorAdapter
		implements Reloadable, AdapterHolder, SectionAdapter, SectionIndexer, View.OnClickListener {

	/**
	 * Receives clicks, but only when it implements MarketNotificationCallback.
	 */
	private BaseAdapter adapter;

	/**
	 * Set when reload is called during a load, and checked when that load finishes or is
	 * cancelled.
	 */
	private boolean pendingRefresh = false;

	private boolean loading = false;

	/**
	 * Constructor.
	 *
	 * @param context 環境
	 */
	public MarketNoticeAdapter(Context context) {
		super(context);
	}

	@Override
	public void reload() {
		// A call while loading is only recorded, so a burst of calls during one query leads to a
		// single follow-up load.
		if(isLoading()) {
			markPendingRefresh();
			return;
		}
		markLoading();
		new NotificationCursorLoader(this, getContext(), this).execute();
	}

	/**
	 * ヘッダービューを作成する.
	 *
	 * @param position ポジション
	 * @param convertView 既存View
	 * @param parent 親View
	 */
	@Override
	public View getHeaderView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = getInflater().inflate(
					SectionViews.getLayoutResId(), null, false);
		}
		TextView view = SectionViews.findTextView(convertView);
		if(view != null) {
			view.setText(R.string.notice);
		}
		ContentViewBinder.scaleView(convertView);
		return convertView;
	}

	/*
	 * (non-Javadoc)
	 * @see android.widget.CursorAdapter#bindView(android.view.View, android.content.Context, android.database.Cursor)
	 */
	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		Object item;
		// Entities are read only from a TypedCursor. Any other cursor, or a row that is not a
		// Notification, leaves the view as it was.
		if (cursor instanceof TypedCursor) {
			item = ((TypedCursor) cursor).readEntity();
		} else {
			item = null;
		}
		if (!(item instanceof QuatefenContract.Notification)) {
			return;
		}

		ViewMarketNotification o = new ViewMarketNotification();
		o.fromNotification((QuatefenContract.Notification)item);

		UniversalImageView icon = (UniversalImageView) view.findViewById(R.id.notification_icon);
		JTextView from = (JTextView) view.findViewById(R.id.notification_title);
		JTextView message = (JTextView) view.findViewById(R.id.notification_message);
		JTextView title = (JTextView) view.findViewById(R.id.product_detail);
		JSignButton remove = (JSignButton) view.findViewById(R.id.notification_close);

		// 強制的に非表示
		remove.setVisibility(View.GONE);
		// An empty or null icon URL hides the icon view.
		if (!TextUtils.isEmpty(o.iconUrl)) {
			icon.setVisibility(View.VISIBLE);
			icon.setImageURI(Uri.parse(o.iconUrl));
		} else {
			icon.setVisibility(View.GONE);
		}
		if (!TextUtils.isEmpty(o.providerName)) {
			from.setText(context.getString(R.string.markets__from_provider_notification, o.providerName));
		} else {
			// Cleared explicitly because the view may be reused from another row.
			from.setText("");
		}
		if (!TextUtils.isEmpty(o.message)) {
			message.setText(o.message);
		} else {
			message.setText("");
		}
		// 商品タイトル設定
		title.setText(o.getTitle(context));

		view.setOnClickListener(null);
		view.setOnClickListener(this);
		// onClick reads this tag back, so the clicked row's data travels with its view.
		view.setTag(R.id.vtag_item, o);
		ContentViewBinder.scaleView(view);
		view.setBackgroundDrawable(new SelectorIconDrawable(getContext()));
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		return getInflater(context).inflate(R.layout.item_market_notification_list, null);
	}

	@Override
	public void onClick(View button) {
		// A view without the tag, such as a row that was not a Notification, is ignored.
		ViewMarketNotification notification = (ViewMarketNotification) button.getTag(R.id.vtag_item);
		if(notification != null) {
			// 表示
			BaseAdapter adapter = getAdapter();
			if(adapter instanceof MarketNotificationCallback) {
				((MarketNotificationCallback)adapter).showMarketNotification(
						getContext().getString(R.string.markets__from_provider_notification, notification.providerName),
						notification);
			}
		}
	}

	@Override
	public void setAdapter(BaseAdapter adapter) {
		this.adapter = adapter;
	}

	@Override
	public int getPositionForSection(int s) {
		return 0;
	}

	@Override
	public int getSectionForPosition(int p) {
		return 0;
	}

	@Override
	public Object[] getSections() {
		// The adapter itself is the single section, so both index lookups return 0.
		return new Object[]{this};
	}

	@Override
	public long getHeaderId(int position) {
		return this.hashCode();
	}

	@Override
	public boolean isEnabledAt(int position) {
		return true;
	}

	@Override
	public ItemKind getItemKind(int position) {
		return ItemKind.CAPTION;
	}

	/**
	 * データ更新情報をクリア.
	 */
	protected void clearPendingRefresh() {
		this.pendingRefresh = false;
	}

	/**
	 * ローディング状態をクリア.
	 */
	protected void clearLoading(){
		this.loading = false;
	}

	/**
	 * データ更新情報セット.
	 */
	protected void markPendingRefresh() {
		this.pendingRefresh = true;
	}

	/**
	 * 対象アダプタを取得.
	 *
	 * @return 対象アダプター
	 */
	public final BaseAdapter getAdapter() { return adapter; }

	/**
	 * データ更新情報を取得.
	 */
	protected boolean isPendingRefresh() {
		return pendingRefresh;
	}

	/**
	 * ローディング状態を取得.
	 */
	protected boolean isLoading() {
		return loading;
	}

	/**
	 * ローディング状態をセット.
	 */
	protected void markLoading() {
		this.loading = true;
	}

	protected abstract class CursorLoadTask extends ParallelAsyncTask<Void, Void, Cursor> {

		private final WeakReference<Context> contextRef;

		private final WeakReference<MarketNoticeAdapter> adapterRef;

		/**
		 * The weak references keep the task from holding the context or adapter alive. getOwner
		 * and getContext return null once either has been collected.
		 */
		public CursorLoadTask(Context context, MarketNoticeAdapter adapter) {
			this.contextRef = new WeakReference<Context>(context);
			this.adapterRef = new WeakReference<MarketNoticeAdapter>(adapter);
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
			MarketNoticeAdapter adapter = getOwner();
			if(adapter != null) {
				adapter.clearLoading();
				if(adapter.isPendingRefresh()) {
					adapter.clearPendingRefresh();
					adapter.reload();
				}
			}
		}

		@Override
		protected Cursor doInBackground(Void... params) {
			// クエリを満たすカーソルを取得
			synchronized(MarketNoticeAdapter.class) {
				Context context = getContext();
				if (context == null) {
					return null;
				}

				return this.queryCursor(context);
			}
		}

		@Override
		protected void onResult(Cursor result) {
			super.onResult(result);
			MarketNoticeAdapter adapter = getOwner();
			if(adapter != null) {
				// changeCursor closes the previous cursor, and a null result empties the list. The
				// flag is cleared before the pending check so the follow-up reload is not itself
				// recorded as pending.
				adapter.changeCursor(result);
				adapter.notifyDataSetChanged();
				adapter.clearLoading();
				if(adapter.isPendingRefresh()) {
					adapter.clearPendingRefresh();
					adapter.reload();
				}
			} else if(result != null) {
				// With the adapter gone, no one owns the cursor, so it is closed here.
				result.close();
			}
		}

		protected abstract Cursor queryCursor(Context context);

		protected MarketNoticeAdapter getOwner(){
			return this.adapterRef.get();
		}

		protected Context getContext() {
			return this.contextRef.get();
		}
	}
}
