/*
 * Shows the user's market purchase history as a sticky-header list built from two section
 * adapters, and runs the login, restore and cancellation flows that start from that list.
 * onCreateView builds the composite adapter and keeps both sections in fields, so those fields
 * stay null until the view exists; onViewCreated then refreshes them. The fragment is handed to
 * each section through setFragment and also acts as the login, restore and item-action listener.
 * Those callbacks open confirmation dialogs or launch activities under the REQ_ codes, and the
 * answers return through onDialogClick and onActivityResult, which switch on the same codes.
 */
package app.market.ui;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListAdapter;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import app.listing.SectionAdapter;
import app.base.BaseFragment;
import app.dialog.AuthServiceSelectFragment;
import app.astro.DialogHelper;
import app.listing.CompositeAdapter;
import agreement.DialogAsyncTask;
import billing.BillingUtils;
import billing.PremiumManager;
import billing2.PurchaseInfo;
import billing3.CarrierType;
import app.util.BuildConfigReader;
import app.account.BrandId;
import com.quatefen.agenda.R;
import com.quatefen.open.CloudSettingActivity;
import com.quatefen.open.CommandSelectActivity;
import com.quatefen.open.QuatefenApplication;
import com.quatefen.open.billing.quatefen.QuatefenBillingCancelActivity;
import com.quatefen.open.oauth2.QuatefenOAuthAccessTokenActivity;
import com.quatefen.open.sync.QuatefenSyncLauncher;
import com.quatefen.open.widget.JStickyHeaderListView;
import com.quatefen.sdk_ui.dialog.JAlertDialogFragment;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class MarketHistoryFragment extends BaseFragment implements View.OnClickListener
		, AdapterView.OnItemClickListener
			, JAlertDialogFragment.ClickListener, JAlertDialogFragment.CancelListener, JAlertDialogFragment.DismissListener
			, AuthServiceSelectFragment.OnAuthServiceSelectListener, LoginListener, RestoreListener, ItemActionListener {

	private static final String TAG = MarketHistoryFragment.class.getSimpleName();

	/**
	 * Assigned only in onCreateView and createAdapter. Both sections share the list's single
	 * composite adapter.
	 */
	private JStickyHeaderListView listView;
	private PurchaseHistoryAdapter historySection;
	private NoPurchaseAdapter purchaseSection;

	/**
	 * Stores the title string resource id in the arguments under "title".
	 */
	public static MarketHistoryFragment newInstance() {
		Bundle args = new Bundle();
		args.putInt("title", R.string.purchase_histories);

		MarketHistoryFragment fragment = new MarketHistoryFragment();
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// onCreateView has already set the adapter, so refreshAdapter finds the list and both
		// sections here and reloads them.
		refreshAdapter();
	}

	@Override
	public void onClick(View v) {
		if (v == null) {
			return;
		}
		switch (v.getId()) {
			default:
				break;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		final View v = inflater.inflate(R.layout.fragment_market_history, container, false);
		getArguments();
		listView = (JStickyHeaderListView) v.findViewById(R.id.list);
		// createAdapter also fills historySection and purchaseSection as a side effect.
		listView.setAdapter(createAdapter());
		listView.setOnItemClickListener(this);
		return v;
	}

	@Override
	public void onDialogClick(int requestCode, Bundle args, DialogInterface dlg, int which) {
		// Dialogs shown with request code -1 match no case here, so their clicks do nothing.
		switch (requestCode) {
			case REQ_CURRENT_LOGIN:
				// Only the positive button with a "product" entry in the dialog data continues. A
				// null product after the lookup is logged in debug builds and dropped.
				if (which == DialogInterface.BUTTON_POSITIVE && args != null && args.containsKey("product")) {
					PurchaseInfo product = (PurchaseInfo) args.getSerializable("product");
					if (product == null) {
						if (BuildConfigReader.debug) Log.d(TAG, "restore purchase: missing product");
						return;
					}
					new RestoreTask(getActivity(), this).execute(product);
				}
				break;
			case REQ_ALL_LOGIN:
				if (which == DialogInterface.BUTTON_POSITIVE) {
					// No arguments are passed, and doInBackground restores through PremiumManager
					// using only the activity.
					new RestoreTask(getActivity(), this).execute();
				}
				break;
			case REQ_PURCHASE_CANCEL:
				if (which == DialogInterface.BUTTON_POSITIVE && args != null && args.containsKey("product")) {
					PurchaseInfo product = (PurchaseInfo) args.getSerializable("product");
					// The stored service id is mapped to a CarrierType. An id that does not map
					// gives null, and the cancel is abandoned with a debug log.
					CarrierType serviceId = CarrierType.valueOfSelf(product.serviceId);
					if (serviceId == null) {
						if (BuildConfigReader.debug) Log.d(TAG, "cancel purchase: missing service");
						return;
					}
					// The outcome returns to onActivityResult under REQ_BILLING_CANCEL.
					startActivityForResult(QuatefenBillingCancelActivity.createIntent(getActivity(), serviceId.value(), product.orderId), REQ_BILLING_CANCEL);
				}
				break;
		}
	}

	@Override
	public void onDialogCancelled(int requestCode, Bundle args, DialogInterface dlg) {

	}

	@Override
	public void onDialogDismissed(int requestCode, Bundle args, DialogInterface dlg) {

	}

	/**
	 * Each value is used as a dialog request code, an activity request code, or both.
	 * REQ_CURRENT_LOGIN and REQ_ALL_LOGIN appear in both onDialogClick and onActivityResult, and
	 * each switch gives them its own meaning.
	 */
	private static final int REQ_ALL_LOGIN = 258;
	private static final int REQ_CURRENT_LOGIN = 259;
	private static final int REQ_PURCHASE_CANCEL = 257;
	private static final int REQ_BILLING_CANCEL = 260;
	private static final int REQ_CLOUD_SETTING = 11;

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch(requestCode) {
			case REQ_ALL_LOGIN:
				if (resultCode == Activity.RESULT_OK) {
					// Before refreshing, a successful OAuth login clears the cached purchases and
					// turns off automatic sync. The list is refreshed only when an account exists
					// afterwards.
					QuatefenApplication.getInstance().clearPurchaseCache();
					QuatefenSyncLauncher.disableAutoSync(getActivity().getApplicationContext());
					if (QuatefenApplication.getInstance().hasAccount()) {
						refreshAdapter();
					}
				} else if (resultCode == 2) {
					// A result code of 2 is treated as an authentication failure and shown as an
					// alert. Its request code of -1 keeps its button out of onDialogClick's cases.
					JAlertDialogFragment alert = JAlertDialogFragment.newInstance(this, -1,
							new JAlertDialogFragment.Builder().setTitle(R.string.cloud_setting)
									.setMessage(R.string.auth_unknown_error_message)
									.setNegativeButton(R.string.ok));
					DialogHelper.showDialog(getActivity(), alert);
				}
				break;
			case REQ_CURRENT_LOGIN:
				// The choice from CommandSelectActivity defaults to -1 when the activity was
				// cancelled or returned no data. In that case neither branch below runs.
				int cmdId = -1;
				if (resultCode == Activity.RESULT_OK && data != null) {
					cmdId = data.getIntExtra("select_command_id", -1);
				}
				if (cmdId == 1) {
					// Quatefen アカウント認証
					Intent cloudSettingIntent = new Intent(getActivity(), CloudSettingActivity.class);
					cloudSettingIntent.putExtra("quatefen_only", true);
					this.startActivityForResult(cloudSettingIntent, REQ_CLOUD_SETTING);
				} else if (cmdId == 2) {
					// プロバイダ認証
					AuthServiceSelectFragment fragment = AuthServiceSelectFragment.newInstance(this);
					DialogHelper.showDialog(getActivity(), fragment);
				}
				break;
			case REQ_BILLING_CANCEL:
				// The history is reloaded whatever the result code, so the list reflects a
				// cancellation even when an error is then reported.
				if (historySection != null) {
					historySection.refresh2();
				}
				// For result code 2, either error code may be missing, and then null is passed to
				// BillingUtils.getErrorMessage.
				if (resultCode == 2) {
					String internalCode = null;
					String serviceCode = null;
					if (data != null) {
						if (data.hasExtra("error_code")) {
							internalCode = data.getStringExtra("error_code");
						}
						if (data.hasExtra("service_error_code")) {
							serviceCode = data.getStringExtra("service_error_code");
						}
					}

					JAlertDialogFragment alert = JAlertDialogFragment.newInstance(this, -1,
							new JAlertDialogFragment.Builder().setTitle(R.string.error)
									.setMessage(BillingUtils.getErrorMessage(getActivity(), internalCode, serviceCode))
									.setPositiveButton(R.string.ok));
					DialogHelper.showDialog(getActivity(), alert);

				} else if (resultCode == Activity.RESULT_OK) {
					JAlertDialogFragment alert = JAlertDialogFragment.newInstance(this, -1,
							new JAlertDialogFragment.Builder().setTitle(R.string.quatefen_market)
									.setMessage(R.string.markets__complete_cancellation_product)
									.setPositiveButton(R.string.ok));
					DialogHelper.showDialog(getActivity(), alert);
				}
				break;
			case REQ_CLOUD_SETTING:
				if (QuatefenApplication.getInstance().hasAccount()) {
					refreshAdapter();
				}
				break;
		}
		// Every request code, handled or not, is passed on to the superclass after the switch.
		super.onActivityResult(requestCode, resultCode, data);
	}

	private CompositeAdapter createAdapter() {
		// The history section is added first and the no-purchase section second. Both are kept in
		// fields so that refreshAdapter and onActivityResult can reload them.
		final CompositeAdapter adapter = new CompositeAdapter(getActivity());

		this.historySection = new PurchaseHistoryAdapter(getActivity());
		this.historySection.setFragment(this);
		adapter.addAdapter(this.historySection);

		this.purchaseSection = new NoPurchaseAdapter(getActivity());
		this.purchaseSection.setFragment(this);
		adapter.addAdapter(this.purchaseSection);

		return adapter;
	}

	private void refreshAdapter() {
		// Returns early if the view has not been created, leaving listView null, or if the adapter
		// is not a SectionAdapter.
		ListAdapter adapter = this.listView == null ? null : this.listView.getAdapter();
		if (!(adapter instanceof SectionAdapter)) {
			return;
		}
		if (this.historySection != null) {
			this.historySection.refresh2();
		}
		if (this.purchaseSection != null) {
			this.purchaseSection.refresh2();
		}
		((CompositeAdapter) adapter).notifyDataSetChanged();
	}

	@Override
	public void onLogin(MarketType marketType) {
		// Only the Quatefen market is handled here. Other market types are ignored.
		if (!MarketType.QUATEFEN.equals(marketType)) {
			return;
		}
		// With an account already present, the user goes straight to choosing a provider.
		// Otherwise CommandSelectActivity offers two sign-in choices.
		if(QuatefenApplication.getInstance().hasAccount()){
			AuthServiceSelectFragment fragment = AuthServiceSelectFragment.newInstance(this);
			DialogHelper.showDialog(getActivity(), fragment);

		}else{
			List<String> cmds = new ArrayList<>();
			List<String> titles = new ArrayList<>();
			List<String> summaries = new ArrayList<>();

			// The ids are passed as strings, "2" first and then "1", with matching titles and
			// summaries in the same order. The selected id comes back in onActivityResult under
			// REQ_CURRENT_LOGIN.
			cmds.add(String.valueOf(2));
			titles.add(getString(R.string.auth_anonymous_title));
			summaries.add(getString(R.string.auth_anonymous_summary));

			cmds.add(String.valueOf(1));
			titles.add(getString(R.string.auth_account_title));
			summaries.add(getString(R.string.auth_account_summary));

			Intent intent = new Intent(getActivity(), CommandSelectActivity.class);
			intent.putExtra("title", getString(R.string.login));
			intent.putExtra("command_ids", cmds.toArray(new String[cmds.size()]));
			intent.putExtra("commands", titles.toArray(new String[titles.size()]));
			intent.putExtra("summaries", summaries.toArray(new String[summaries.size()]));
			startActivityForResult(intent, REQ_CURRENT_LOGIN);
		}
	}

	@Override
	public void onRestore(MarketType marketType) {
		// The market type is not examined. Confirming calls onDialogClick with REQ_ALL_LOGIN,
		// which starts a RestoreTask.
		JAlertDialogFragment alert = JAlertDialogFragment.newInstance(this, REQ_ALL_LOGIN,
				new JAlertDialogFragment.Builder().setTitle(R.string.confirm)
						.setMessage(R.string.markets__confirm_restore_all_product)
						.setPositiveButton(R.string.yes)
						.setNegativeButton(R.string.no));
		DialogHelper.showDialog(getActivity(), alert);
	}

	@Override
	public void onActionSelected(MarketType marketType, Object payload) {
		if(payload instanceof PurchaseInfo){
			PurchaseInfo product = (PurchaseInfo)payload;

			// A null or empty product name becomes "" so that the confirmation message still
			// formats.
			String name = "";
			if (!TextUtils.isEmpty(product.productName)) {
				name = product.productName;
			}

			Bundle args = new Bundle();
			// The product travels in the dialog data so that onDialogClick can read it back under
			// REQ_PURCHASE_CANCEL. Payloads that are not PurchaseInfo open no dialog.
			args.putSerializable("product", product);
			JAlertDialogFragment alert = JAlertDialogFragment.newInstance(this, REQ_PURCHASE_CANCEL,
					new JAlertDialogFragment.Builder().setTitle(R.string.confirm)
							.setMessage(getActivity().getString(R.string.markets__confirm_cancellation_product, name))
							.setPositiveButton(R.string.yes)
							.setNegativeButton(R.string.no)
							.setData(args));
			DialogHelper.showDialog(getActivity(), alert);
		}
	}

	@Override
	public void onAuSelected() {
		// All three provider choices launch the same OAuth activity under REQ_ALL_LOGIN and differ
		// only in the brand value. The result is handled with the other REQ_ALL_LOGIN results.
		startActivityForResult(QuatefenOAuthAccessTokenActivity.createStartIntent(getActivity(), BrandId.AU.value()), REQ_ALL_LOGIN);
	}

	@Override
	public void onSoftbankSelected() {
		startActivityForResult(QuatefenOAuthAccessTokenActivity.createStartIntent(getActivity(), BrandId.SOFTBANK.value()), REQ_ALL_LOGIN);
	}

	@Override
	public void onDocomoSelected() {
		startActivityForResult(QuatefenOAuthAccessTokenActivity.createStartIntent(getActivity(), BrandId.DOCOMO.value()), REQ_ALL_LOGIN);
	}

	/**
	 * Runs the purchase restore off the main thread, with the host activity and this fragment
	 * given to DialogAsyncTask.
	 */
	private class RestoreTask extends DialogAsyncTask<PurchaseInfo, Void,Void> {
		public RestoreTask(FragmentActivity activity, Fragment fragment) {
			super(activity, fragment);
		}

		@Override
		protected Void doInBackground(PurchaseInfo... products) {
			// Returns without restoring when no activity is available.
			FragmentActivity activity = getActivity();
			if (activity == null) {
				return null;
			}
			try {
				PremiumManager.getInstance().restorePurchases(activity);
			} catch (IOException e) {
				if (BuildConfigReader.debug) Log.e(TAG, "failed to restore premium product", e);
			}
			return null;
		}
	}
}
