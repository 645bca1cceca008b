/*
 * Shows a list of calendar-scope products fetched from the market search service, and lets the
 * user open a product's detail screen or leave the step. The list adapter loads in the background
 * when it is created. It keeps a loading flag and a pending-reload flag, so at most one request
 * runs at a time and any refresh asked for meanwhile is run once afterwards. Both buttons hand
 * control back to the hosting activity through SettingListener: cancel calls onCancel and setting
 * calls onComplete, with no state saved here.
 */
package com.quatefen.open.init;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.quatefen.agenda.R;
import com.quatefen.open.QuatefenApplication;
import com.quatefen.open.CooperationCredentialStore;
import com.quatefen.open.market.MarketProductDetailActivity;
import com.quatefen.sdk_common.http.data.market.detail.ProductListValue;
import com.quatefen.sdk_ui.view.UniversalImageView;
import com.quatefen.sdk_ui.widget.JButton;
import com.quatefen.sdk_ui.widget.ListBaseAdapter;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import agreement.ContentViewBinder;
import agreement.AppUtils;
import agreement.ParallelAsyncTask;

import app.paging2.Refreshable;

import api.client.SearchClient;
import app.files.TokenStoreContext;
import app.market.data.ProductSearch;
import app.analytics.FlurryTracker;
import app.util.BuildConfigReader;
import types2.ProductType;
import types2.SettingScope;
import json.JsonConverter;
import http.HttpTransportFactory;

/**
 * カレンダーの参考画面
 * 
 */
public class CalendarReferenceFragment extends SettingFragment implements View.OnClickListener, AdapterView.OnItemClickListener {
    /** ロガー */
    private static final String TAG = CalendarReferenceFragment.class.getSimpleName();

    /** リスト */
    private ListView listView;

    /** 設定ボタン */
    private JButton settingButton;

	/** キャンセルボタン */
	private JButton cancelButton;

	/**
	 * インスタンス生成
	 *
	 * @return インスタンス
	 */
	public static CalendarReferenceFragment newInstance() {
		Bundle args = new Bundle();
		args.putInt("title", R.string.calendar_reference);

		CalendarReferenceFragment fragment = new CalendarReferenceFragment();
		fragment.setArguments(args);
		return fragment;
	}

    @Override
    public void onClick(View v) {
        // A null view maps to id -1, which matches neither button, so the call does nothing.
        final int id = (v == null ? -1 : v.getId());
        if(id == R.id.cancel) {
            FragmentActivity activity = getActivity();
            if(activity instanceof SettingListener) {
                ((SettingListener)activity).onCancel();
            } else {
                // The host activity must implement SettingListener; otherwise either button fails
                // immediately instead of being silently ignored.
                throw new IllegalStateException("OnInitSettingListener is not implemented in activity.");
            }
        } else if(id == R.id.setting){
            FragmentActivity activity = getActivity();
            if(activity instanceof SettingListener) {
                ((SettingListener)activity).onComplete();
            } else {
                throw new IllegalStateException("OnInitSettingListener is not implemented in activity.");
            }
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Object obj = parent.getItemAtPosition(position);
        if(obj instanceof ProductListValue){
        	// Offline taps stop here before anything is opened or tracked.
        	if (!AppUtils.checkNetworkOrShowError(getActivity())) {
        		return;
        	}
        	ProductListValue item = (ProductListValue)obj;
        	// Rows whose isItemInfo() is false are shown but cannot be opened.
        	if (!item.isItemInfo()) {
        		return;
        	}
			Intent intent = new Intent(getActivity(), MarketProductDetailActivity.class);
			intent.putExtra("product_id", item.getProductId());
			startActivityForResult(intent, 13);

			ProductType contentType = item.getProductContentType();
			// The analytics event is sent right after the detail screen starts; a missing content
			// type is sent as a null value rather than skipping the pair.
			FlurryTracker.getInstance().sendEventWithKeyValues(
					"productdetail", new String[]{"productId", item.getProductId()},
					new String[]{"contentType", (contentType == null ? null : String.valueOf(contentType.value()))},
					new String[]{"calendarId", item.getCalendarId()},
					new String[]{"cid", item.getCID()});
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_event_calendar_setting, container, false);
        // The title resource id comes from the "title" argument that newInstance puts in the
        // bundle.
        ContentViewBinder.setHeaderTitle(v, getString(getArguments().getInt("title")));
        listView = (ListView) v.findViewById(R.id.list);
        settingButton = (JButton) v.findViewById(R.id.setting);
        cancelButton = (JButton) v.findViewById(R.id.cancel);
        listView.setOnItemClickListener(this);
        settingButton.setOnClickListener(this);
		cancelButton.setOnClickListener(this);
        // Building the adapter starts the first load, because its constructor calls refresh2.
        listView.setAdapter(new ProductListAdapter(getActivity()));
        return v;
    }

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Adapter that loads products into itself and draws each one as a name and an optional icon.
	 * Its two flags are only changed on the calling thread and in the task callbacks, and they
	 * keep refresh requests serialised.
	 */
	private class ProductListAdapter extends ListBaseAdapter<ProductListValue> implements Refreshable {

		private boolean loading = false;
		private boolean reloadPending = false;

		public ProductListAdapter(Context context) {
			super(context);
			refresh2();
		}

		@Override
		public long getItemId(int position) {
			// Row ids are just positions, so an id is not stable across reloads.
			return position;
		}

		@Override
		public void refresh2() {
			// Calls made while a load is running only set reloadPending; for example, three calls
			// during one load cause exactly one more load once it finishes.
			if (isLoading()) {
				requestReload();
				return;
			}
			startLoading();

			// Weak references keep the background task from holding the context or adapter alive;
			// if either has been collected, the task returns null or its callbacks skip the
			// update.
			final WeakReference<Context> contextRef = new WeakReference<Context>(getContext());
			final WeakReference<ProductListAdapter> adapterRef = new WeakReference<ProductListAdapter>(this);
			new ParallelAsyncTask<Void, Void, ProductSearch>(){
				@Override
				protected ProductSearch doInBackground(Void... params) {
					final Context context = contextRef.get();
					if (context == null) {
						return null;
					}
					// With no network the task returns null, and onResult then clears the list
					// because the product list it builds is empty.
					if (!app.util.AppUtils.isNetworkConnected(context)) {
						return null;
					}

					SearchClient api = null;
					try {
						CooperationCredentialStore credentialStore = new CooperationCredentialStore(context, HttpTransportFactory.create(), new JsonConverter());
						TokenStoreContext tokenContext = new TokenStoreContext(context, credentialStore);
						api = new SearchClient(tokenContext, QuatefenApplication.getInstance().getAccountName());
						// Fetches calendar-scope products with the fixed argument 50 and every
						// other filter left null.
						ProductSearch result = api.getProducts(SettingScope.CALENDAR, null, null, null, null, 50, null);
						return result;
					} catch (IOException e) {
						if (BuildConfigReader.debug) {
							Log.e(TAG, "Failed to query market. (Recommend)", e);
						}
					} finally {
						// The client is closed whether the query succeeded or failed, and errors
						// while closing are ignored.
						if (api != null) {
							try {
								api.close();
							} catch (IOException e) {
								// 無視
							}
						}
					}

					return null;
				}
				@Override
				protected void onPostExecute(ProductSearch result) {
					super.onPostExecute(result);
					// Both this callback and onResult clear the loading flag and replay a queued
					// reload, so a queued refresh is not left waiting whichever of them runs.
					final ProductListAdapter adapter = adapterRef.get();
					if (adapter != null) {
						adapter.stopLoading();
						if (adapter.isReloadPending()) {
							adapter.clearReloadPending();
							adapter.refresh2();
						}
					}
				}
				@Override
				protected void onResult(ProductSearch result) {
					super.onResult(result);

					final List<ProductListValue> list = new ArrayList<ProductListValue>();
					// A null result or a null search list leaves the new list empty, so the old
					// rows are removed rather than kept.
					if (result != null && result.search != null) {
						list.addAll(result.search);
					}

					final CalendarReferenceFragment.ProductListAdapter adapter = adapterRef.get();
					if (adapter != null) {
						// Clearing before adding replaces the contents instead of appending, and
						// the notify call redraws the list.
						adapter.clear();
						adapter.addAll2(list);
						adapter.notifyDataSetChanged();
						adapter.stopLoading();
						if (adapter.isReloadPending()) {
							adapter.clearReloadPending();
							adapter.refresh2();
						}
					}
				}
			}.execute();
		}

	    @Override
	    public View getView(int position, View convertView, ViewGroup parent) {
	    	View view = convertView;
	        if (view == null) {
	            // Recycled row views are reused; only a missing one is inflated.
	            view = getInflater().inflate(R.layout.item_list_multi_choice, null, false);
	        }

	        ProductListValue item = getItem(position);

			TextView nameText = (TextView) view.findViewById(R.id.name);
			UniversalImageView iconImage = (UniversalImageView) view.findViewById(R.id.icon);
			if(nameText!= null){
				nameText.setVisibility(View.VISIBLE);
				// A null or empty product name is shown as an empty string.
				nameText.setText(TextUtils.isEmpty(item.getProductName())?"":item.getProductName());
			}

			if (iconImage != null) {
				// Without an icon URI the image is hidden and cleared, so a recycled row never
				// shows the previous product's icon.
				if (!TextUtils.isEmpty(item.getProductIcon())) {
					iconImage.setVisibility(View.VISIBLE);
					iconImage.setImageURI(Uri.parse(item.getProductIcon()));
					iconImage.clearColorFilter();
				} else {
					iconImage.setVisibility(View.GONE);
					iconImage.clearImage();
					iconImage.clearColorFilter();
				}
			}

	        // Scaling runs on every bind, including recycled views.
	        ContentViewBinder.scaleView(view);
	        return view;
	    }

		private void clearReloadPending() {
			this.reloadPending = false;
		}

		private void stopLoading() {
			this.loading = false;
		}

		private void requestReload() {
			this.reloadPending = true;
		}

		private boolean isReloadPending() {
			return this.reloadPending;
		}

		private boolean isLoading() {
			return this.loading;
		}

		private void startLoading() {
			this.loading = true;
		}
	}

}
