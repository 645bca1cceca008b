/*
 * Shows the purchase history of carrier-billed items as a single section. The constructor calls
 * `refresh2`. Without an account, the list holds one `HiddenItem` placeholder. Otherwise a
 * background task loads the default account, pages through the billing client's history, and keeps
 * entries from three `BrandId` values that are entitled or pending. On the UI thread, the result
 * replaces the list; a null or empty result leaves one `EmptyItem` placeholder instead.
 * Placeholder classes are told apart in `getItemViewType`, which picks the row layout. The
 * subscription cancellation button sends its item to the fragment's `ItemActionListener`.
 */
package app.market.ui;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.quatefen.agenda.R;
import com.quatefen.open.CooperationCredentialStore;
import com.quatefen.open.QuatefenApplication;
import com.quatefen.sdk_ui.view.UniversalImageView;
import com.quatefen.sdk_ui.widget.JButton;
import com.quatefen.sdk_ui.widget.JTextView;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import app.account.AccountInfo;
import app.account.BrandId;

import agreement.ContentViewBinder;

import api.client.BillingClient;

import app.paging2.Refreshable;

import app.files.TokenStoreContext;

import billing.BillingUtils;
import billing.ProductType;

import app.util.BuildConfigReader;
import app.util.TzDateTime;

import app.calendar.query.CooperationAccounts;

import app.astro.DateTimeUtil;

import billing2.PurchaseInfo;

import app.paging.PageIterator;

import billing3.PurchaseState;
import com.google.api.client.http.HttpTransport;
import json.JsonConverter;
import http.HttpTransportFactory;

/**
 * マーケットアイテム購入履歴表示アダプタ
 */
public class PurchaseHistoryAdapter extends BaseMarketAdapter<PurchaseInfo> implements Refreshable {
	/** ログ出力用タグ */
	private static final String TAG = PurchaseHistoryAdapter.class.getSimpleName();

	/**
	 * 表示項目タイプ
	 */
	private enum ItemType {
		/**
		 * The ordinals are the view type numbers: `getItemViewType` returns them and `getView`
		 * indexes `values()` with them, so reordering the constants changes type numbering.
		 */
		HIDDEN,
		EMPTY,
		PURCHASE,
		;
	}

	public PurchaseHistoryAdapter(Context context) {
		super(context);
		// Loading starts as soon as the adapter is created.
		refresh2();
	}

	/**
	 * ダミーデータ非表示用ダミー情報
	 */
	private class HiddenItem extends PurchaseInfo {}

	/**
	 * 購入履歴なし表示用ダミー情報
	 */
	private class EmptyItem extends PurchaseInfo {}

	/**
	 * 購入項目表示データをViewに反映する
	 *
	 * @param view バインド先Viewインスタンス
	 * @param item アイテム情報
	 */
	private void bindPurchaseItem(View view, PurchaseInfo item) {
		Context context = view.getContext();

		UniversalImageView icon = (UniversalImageView)view.findViewById(R.id.icon);
		JTextView date = (JTextView)view.findViewById(R.id.date);
		JTextView title = (JTextView)view.findViewById(R.id.title);
		JTextView price = (JTextView)view.findViewById(R.id.price);
		JButton cancellation = (JButton)view.findViewById(R.id.cancellation);

		// The date view stays hidden; the purchase date is shown inside the price text instead.
		date.setVisibility(View.GONE);
		price.setVisibility(View.VISIBLE);

		// A null or empty product name shows as an empty title.
		title.setText(TextUtils.isEmpty(item.productName) ? "" : item.productName);

		TzDateTime purchase = new TzDateTime();
		purchase.setMillis(item.purchaseDatetime);
		// A status message is appended only when the state is not `PURCHASED`. For example, a
		// non-`PURCHASED` state produces "<purchased line>\n(<status message>)", while a
		// `PURCHASED` item shows only the first line.
		PurchaseState purchaseState = PurchaseState.valueOfSelf(item.status);
		String stateMessage = null;
		if(!PurchaseState.PURCHASED.equals(purchaseState)) {
			stateMessage = BillingUtils.getStatusMessage(context, purchaseState);
		}
		price.setText(context.getString(R.string.markets__to_purchased
				, DateTimeUtil.formatFullDateOf(context, purchase))
				+ (!TextUtils.isEmpty(stateMessage) ? "\n(" + stateMessage + ")" : "")
		);

		// An empty icon URL clears the image so a recycled row does not show the previous
		// product's icon.
		if(TextUtils.isEmpty(item.productIcon)) {
			icon.clearImage();
		} else {
			icon.setImageURI(Uri.parse(item.productIcon));
		}

		// 購入解除ボタンの表示/非表示
		boolean visible = ProductType.SUBSCRIPTION.equals(ProductType.valueOfSelf(item.paymentType))
				&& !TextUtils.isEmpty(item.orderId);
		// 購入済みか
		if(visible) {
			// A subscription with an order id still needs `isPurchased` to be true before the
			// cancellation button shows.
			visible = BillingUtils.isPurchased(item);
		}
		cancellation.setVisibility(visible ? View.VISIBLE : View.GONE);
		if(visible) {
			// The item rides on the button tag so `onClick` can pass it on. When the button is
			// hidden, both the tag and the listener are cleared so a recycled row keeps no stale
			// item.
			cancellation.setTag(R.id.vtag_item, item);
			cancellation.setOnClickListener(this);
		} else {
			cancellation.setTag(R.id.vtag_item, null);
			cancellation.setOnClickListener(null);
		}
	}

	/**
	 * 購入履歴なしを表示する
	 */
	private void showEmptyState() {
		// The whole list is replaced by one placeholder row.
		super.clear();
		super.addItem(new EmptyItem());
	}

	/**
	 * 履歴項目の表示を抑止する
	 * ※ログインしていない場合など
	 */
	private void showHiddenState() {
		super.clear();
		super.addItem(new HiddenItem());
	}

	@Override
	public void refresh2() {
		final Context context = getContext();
		// Without an account, no request is made and only the hidden placeholder is kept.
		if(!QuatefenApplication.getInstance().hasAccount()) {
			// ログインしていない場合＝項目を表示しない
			this.showHiddenState();
			return;
		}

		// コンテキストとアダプタは弱参照で保持する
		final WeakReference<Context> wcontext = new WeakReference<Context>(context);
		// Weak references let the adapter and context be collected while the task runs; if either
		// is gone, the task quits early or drops its result.
		final WeakReference<PurchaseHistoryAdapter> wadapter = new WeakReference<PurchaseHistoryAdapter>(this);

		new AsyncTask<Void, Void, List<PurchaseInfo>>() {
			@Override
			protected List<PurchaseInfo> doInBackground(Void... params) {
				List<PurchaseInfo> purchases = null;
				Context context = wcontext.get();
				// The null returns here lead to the empty-state placeholder in `onPostExecute`.
				if(context == null) {
					return purchases;
				}
				AccountInfo accountInfo = CooperationAccounts.loadDefaultAccountInfo(context);
				if(accountInfo == null) {
					return purchases;
				}

				// クライアント生成
				purchases = new ArrayList<>();
				// The transport is created before the try so the outer finally can always shut it
				// down.
				HttpTransport httpTransport = HttpTransportFactory.create();
				// An `IOException` is logged only in debug builds, and the entries collected
				// before the failure are still returned.
				try {
					BillingClient client = new BillingClient(
							new TokenStoreContext(context, new CooperationCredentialStore(context, httpTransport, new JsonConverter()))
							, accountInfo.account);
					try {
						System.currentTimeMillis();

						// 購入品リスト取得
						PageIterator<PurchaseInfo> i = client.getHistories(false, null, null);
						while(i.hasNext()) {
							PurchaseInfo p = i.next();
							BrandId brandId = BrandId.valueOfSelf(p.serviceId);
							// An entry is kept only if its service id maps to one of these three
							// brands and it is entitled or pending.
							if((BrandId.AU.equals(brandId) || BrandId.DOCOMO.equals(brandId) || BrandId.SOFTBANK.equals(brandId))
									&& BillingUtils.isEntitledOrPending(p)) {
								// キャリア決済可能かつ購入済み
								purchases.add(p);
							}
						}
					} finally {
						// The client is closed whether or not paging throws.
						client.close();
					}
				} catch(IOException e) {
					if(BuildConfigReader.debug) {
						Log.e(TAG, "Failed to quatefen open authentication.", e);
					}
				} finally {
					try {
						// Shutdown errors are swallowed so they do not replace the result.
						httpTransport.shutdown();
					} catch(IOException e) {
						// NOP
					}
				}
				return purchases;
			}

			@Override
			protected void onPostExecute(List<PurchaseInfo> result) {
				super.onPostExecute(result);
				PurchaseHistoryAdapter adapter = wadapter.get();
				if(adapter == null) {
					return;
				}

				// A null result (no context or no account) and an empty result both show the "no
				// purchases" row.
				if(result == null || result.isEmpty()) {
					adapter.showEmptyState();
				} else {
					// 結果のみ使用
					adapter.clear();
					// The loaded purchases replace any earlier contents, placeholders included.
					adapter.addAll2(result);
				}
				// The list is notified after either branch so the view redraws.
				adapter.notifyDataSetChanged();
			}
		}.execute();
	}

	@Override
	protected String getSectionTitle() {
		return getContext().getString(R.string.purchase_on_carrier);
	}

	@Override
	protected MarketType getMarketType() {
		return MarketType.QUATEFEN;
	}

	@Override
	protected boolean isRestoreVisible(int position) {
		// `getPositionForSection` is inherited and returns 0, so this looks at the first row. If
		// that row is a placeholder, the restore button is hidden.
		ItemType t = ItemType.values()[getItemViewType(getPositionForSection(position))];
		switch(t) {
		case HIDDEN:
		case EMPTY:
			// ヘッダ部は最低限の表示
			return false;
		default:
			// NOP
		}
		return super.isRestoreVisible(position);
	}

	@Override
	public int getViewTypeCount() {
		// Three view types, one per `ItemType` constant.
		return ItemType.values().length;
	}

	@Override
	public int getItemViewType(int position) {
		PurchaseInfo item = getItem(position);
		// Placeholders are recognised by class, so real items never map to `HIDDEN` or `EMPTY`.
		if(item instanceof HiddenItem) {
			return ItemType.HIDDEN.ordinal();
		} else if(item instanceof EmptyItem) {
			return ItemType.EMPTY.ordinal();
		} else {
			return ItemType.PURCHASE.ordinal();
		}
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		switch(ItemType.values()[getItemViewType(position)]) {
		case HIDDEN:
			// ダミーは項目非表示にして非表示状態を表示する
			if(convertView == null) {
				convertView = getInflater().inflate(R.layout.simple_list_item_1, null, false);
			}
			// The hidden placeholder row is inflated but set to `GONE`.
			convertView.setVisibility(View.GONE);
			break;
		case EMPTY:
			if(convertView == null) {
				convertView = getInflater().inflate(R.layout.simple_list_item_1, null, false);
			}
			// This cast assumes the root of `simple_list_item_1` is a TextView.
			TextView title = (TextView)convertView;
			title.setText(R.string.markets__purchase_commodity_none);
			break;
		default: {
				PurchaseInfo purchase = getItem(position);
				if(convertView == null) {
					// Purchase rows use their own layout and are filled by `bindPurchaseItem`.
					convertView = getInflater().inflate(R.layout.item_list_market_history, null, false);
				}
				bindPurchaseItem(convertView, purchase);
			}
		}
		ContentViewBinder.scaleView(convertView);
		return convertView;
	}

	@Override
	public void onClick(View v) {
		int id = (v == null ? -1 : v.getId());
		switch(id) {
		// The cancellation click passes the `PurchaseInfo` stored on the button tag.
		case R.id.cancellation:
			// 購入解除ボタン
			Fragment fragment = getFragment();
			if(fragment instanceof ItemActionListener) {
				((ItemActionListener)fragment).onActionSelected(getMarketType(), v.getTag(R.id.vtag_item));
			}
			break;
		default:
			// Every other id, including login and restore, goes to the base handler.
			super.onClick(v);
		}
	}
}
