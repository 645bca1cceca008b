/*
 * Lets the user pick a payment service for one product, with the list fetched from the billing
 * API. newInstance puts the product ID and the PaymentRoute value into the arguments; onCreateView
 * restores those fields from saved state or the arguments. onViewCreated then either redraws a
 * list that was already fetched or starts loadBillingServices, whose task caches the fetched
 * ServiceInfoList through setSellingProduct. showServices turns each ServiceInfo into a tagged
 * row, and tapping a row hands that entry's fields to OnBillingServiceSelectListener and
 * dismisses. A failed or empty fetch shows an error alert with request code 257, and dismissing
 * that alert dismisses this dialog as well.
 */
package app.dialog;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;

import agreement.ContentViewBinder;
import agreement.DialogAsyncTask;
import api.client.BillingClient;
import app.astro.DialogHelper;
import app.base.BaseFragment;
import app.files.TokenStoreContext;
import app.icon.SelectorIconDrawable;
import app.util.BuildConfigReader;
import billing.BillingDispatcher;
import billing.PaymentRoute;
import billing2.ServiceInfo;
import billing2.ServiceInfoList;
import com.quatefen.agenda.R;
import com.quatefen.open.CooperationCredentialStore;
import com.quatefen.open.QuatefenApplication;
import com.quatefen.sdk_ui.dialog.JAlertDialogFragment;
import com.quatefen.sdk_ui.view.FitImageView;
import com.quatefen.sdk_ui.widget.JButton;

import java.io.IOException;
import java.util.List;

import http.HttpTransportFactory;
import json.JsonConverter;

public class BillingServiceSelectFragment extends BaseFragment implements View.OnClickListener,
        JAlertDialogFragment.ClickListener, JAlertDialogFragment.CancelListener, JAlertDialogFragment.DismissListener {
    private static final String TAG = BillingServiceSelectFragment.class.getSimpleName();

    /**
     * sellingType must not be null: its value() is stored as an int, and onCreateView turns it
     * back into a PaymentRoute with PaymentRoute.valueOfSelf.
     */
    public static BillingServiceSelectFragment newInstance(Fragment target, String productId, PaymentRoute sellingType) {
        Bundle args = new Bundle();
        args.putInt("title", R.string.billings__select_settlement_method);
        args.putString("product_id", productId);
        args.putInt("selling_type", sellingType.value());

        BillingServiceSelectFragment fragment = new BillingServiceSelectFragment();
        fragment.setTargetFragment(target, 0);
        fragment.setArguments(args);
        return fragment;
    }

    public BillingServiceSelectFragment() {}

    /** 状態保存時に呼び出します */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only non-empty or non-null values are saved; onCreateView treats an absent key as null,
        // so all three fields come back as they were.
        if(!TextUtils.isEmpty(this.productId)) {
            outState.putString("product_id", this.productId);
        }
        if(this.sellingType != null) {
            outState.putInt("selling_type", this.sellingType.value());
        }
        // Saving the fetched list lets a recreated dialog redraw in onViewCreated without a second
        // API call.
        if(this.sellingProduct != null) {
            outState.putSerializable("arg_api_selling_product", this.sellingProduct);
        }
    }

    /** このフラグメントの表示時に呼び出されます */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // This runs after onCreateView has set the fields, so a list cached in saved state takes
        // priority; the API is queried only when nothing was cached.
        if(this.sellingProduct != null) {
            showServices(this.sellingProduct);
        } else {
            loadBillingServices(productId, sellingType);
        }
    }

    /** ボタンクリック時に呼び出します */
    @Override
    public void onClick(View v) {
        // Only rows built in showServices carry a ServiceInfo under vtag_item. Clicks on anything
        // else, or on a row whose item was null, fall through without dispatching or dismissing.
        Object clicked = v.getTag(R.id.vtag_item);
        if(clicked instanceof ServiceInfo) {
            final Context context = getActivity();
            final Fragment fragment = getTargetFragment();

            // The fragment from getTargetFragment() takes priority over the context. If neither implements the
            // listener, this throws before the dialog is dismissed.
            if (fragment instanceof OnBillingServiceSelectListener) {
                ((OnBillingServiceSelectListener) fragment).onBillingServiceSelected(
                        productId, ((ServiceInfo) clicked).serviceId,
                        ((ServiceInfo) clicked).serviceProductId,
                        ((ServiceInfo) clicked).sellingType,
                        ((ServiceInfo) clicked).paymentType,
                        ((ServiceInfo) clicked).pricePaymentType);
            } else if (context instanceof OnBillingServiceSelectListener) {
                ((OnBillingServiceSelectListener) context).onBillingServiceSelected(
                        productId, ((ServiceInfo) clicked).serviceId,
                        ((ServiceInfo) clicked).serviceProductId,
                        ((ServiceInfo) clicked).sellingType,
                        ((ServiceInfo) clicked).paymentType,
                        ((ServiceInfo) clicked).pricePaymentType);
            } else {
                throw new IllegalStateException(OnBillingServiceSelectListener.class.getSimpleName() + " is not implemented in fragment or activity.");
            }
            onDismiss(getDialog());
        }
    }

    /** このダイアログのビューを作成します */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_billing_service_select, container, false);
        final Bundle args = getArguments();
        serviceContainer = (LinearLayout) view.findViewById(R.id.container);

        // The fields are cleared first so that a recreated view never keeps values from an earlier
        // one.
        this.productId = null;
        this.sellingType = null;
        this.sellingProduct = null;

        // Saved state wins over the arguments, and when it is present the arguments are not read
        // at all. The list is only ever restored from saved state, because newInstance never puts
        // one in the arguments.
        if(savedInstanceState != null) {
            this.productId = savedInstanceState.containsKey("product_id") ? savedInstanceState.getString("product_id") : null;
            this.sellingType = savedInstanceState.containsKey("selling_type") ? PaymentRoute.valueOfSelf(savedInstanceState.getInt("selling_type")) : null;
            this.sellingProduct = savedInstanceState.containsKey("arg_api_selling_product") ? (ServiceInfoList) savedInstanceState.getSerializable("arg_api_selling_product") : null;
        } else if(args != null) {
            this.productId = args.containsKey("product_id") ? args.getString("product_id") : null;
            this.sellingType = args.containsKey("selling_type") ? PaymentRoute.valueOfSelf(args.getInt("selling_type")) : null;
        }

        return view;
    }


    /**
     * APIから提供課金サービスの一覧を取得して表示します。
     * @param productId 提供課金商品ID
     * @param sellingType 提供課金種別
     */
    private void loadBillingServices(final String productId, final PaymentRoute sellingType) {
        // The task is given the activity and this fragment; services is written in doInBackground
        // and read in onPostExecute.
        new DialogAsyncTask<Void, Void, Boolean>(this.getActivity(), this) {
            ServiceInfoList services = null;

            @Override
            protected Boolean doInBackground(Void... params) {
                Activity activity = getActivity();
                // Returning false from either early check leads onPostExecute to show the
                // not-for-sale alert.
                if(activity == null) {
                    return false;
                }
                if(TextUtils.isEmpty(productId)) {
                    return false;
                }

                BillingClient client = null;
                try {
                    // A new credential store, token store context and BillingClient are built for
                    // every load, and the client is tied to the current account name from
                    // QuatefenApplication.
                    CooperationCredentialStore quatefenCredentialStore = new CooperationCredentialStore(activity, HttpTransportFactory.create(), new JsonConverter());
                    TokenStoreContext tokenStoreContext = new TokenStoreContext(activity, quatefenCredentialStore);
                    client = new BillingClient(tokenStoreContext, QuatefenApplication.getInstance().getAccountName());

                    // 提供課金サービス一覧を取得
                    services = client.getSellingProducts(productId, sellingType);
                    return true;
                } catch (IOException e) {
                    // The IOException is logged only in debug builds and is otherwise swallowed,
                    // falling through to return false.
                    if(BuildConfigReader.debug) {
                        Log.e(TAG, "Failed to query market. (Selling Products)", e);
                    }
                } finally {
                    // The client is released whether the query succeeded or threw; a failure while
                    // releasing is ignored so that it cannot replace the result.
                    if(client != null) {
                        try {
                            client.releaseResources();
                        } catch (IOException e) { /* nop */ }
                    }
                }
                return false;
            }

            @Override
            protected void onPostExecute(Boolean result) {
                super.onPostExecute(result);
                // A false or null result, a null list and an empty items list all take the same
                // path: an alert titled error with an OK button. Request code 257 links that
                // alert's dismissal to onDialogDismissed below.
                if(result == null || !result || services == null || services.items == null || services.items.isEmpty()) {
                    JAlertDialogFragment.Builder builder = new JAlertDialogFragment.Builder()
                            .setTitle(R.string.error)
                            .setMessage(R.string.billings__error_message_do_not_sell)
                            .setPositiveButton(R.string.ok);
                    JAlertDialogFragment dialog1 = JAlertDialogFragment.newInstance(getFragment(), 257, builder);
                    DialogHelper.showDialog(getActivity(), dialog1);
                } else {
                    // The list is cached before drawing so that onSaveInstanceState can persist
                    // it.
                    setSellingProduct(services);
                    showServices(services);
                }
            }
        }.execute();
    }

    /** 提供課金サービスを表示します */
    private void showServices(ServiceInfoList services) {
        Activity activity = getActivity();
        LinearLayout container = this.serviceContainer;
        // Existing rows are removed first, so redrawing after recreation does not duplicate them.
        container.removeAllViews();

        List<ServiceInfo> items = services == null ? null : services.items;
        if(items == null) {
            return;
        }

        LayoutInflater inflater = LayoutInflater.from(activity);

        // When BillingDispatcher.enabled is set, one extra entry from
        // BillingDispatcher.createTestProduct() is appended to the end of the list before the rows
        // are built.
        if(BillingDispatcher.enabled) {
            items.add(BillingDispatcher.createTestProduct());
        }

        for (int i = 0; i < items.size(); i++) {
            ServiceInfo item = items.get(i);
            View layout = inflater.inflate(R.layout.item_billing_service_select, null);
            Button name = (JButton) layout.findViewById(R.id.service_name);
            FitImageView icon = (FitImageView) layout.findViewById(R.id.service_logo);

            // A row shows either the logo or the name, never both. With a non-empty serviceLogo,
            // the name button is GONE and the image is loaded from that URI. Otherwise the name is
            // shown, or an empty string if it is missing, and any earlier image is cleared.
            boolean useImage = (item != null && !TextUtils.isEmpty(item.serviceLogo));
            name.setText((item != null && !TextUtils.isEmpty(item.serviceName)) ? item.serviceName : "");
            name.setVisibility(useImage ? View.GONE : View.VISIBLE);
            if(useImage) {
                icon.setImageURI(Uri.parse(item.serviceLogo));
            } else {
                icon.clearImage();
            }
            icon.setVisibility(useImage ? View.VISIBLE : View.GONE);
            // onClick reads this tag back to learn which service was tapped.
            layout.setTag(R.id.vtag_item, item);
            layout.setOnClickListener(this);
            ContentViewBinder.scaleView(layout);
            layout.setBackgroundDrawable(new SelectorIconDrawable(activity));

            container.addView(layout);
        }
    }

    /**
     * 取得した提供課金サービス一覧を保持します。
     * @param sellingProduct 提供課金サービス一覧
     */
    private void setSellingProduct(ServiceInfoList sellingProduct) {
        this.sellingProduct = sellingProduct;
    }

    /** ダイアログボタン押下時のイベントを処理します：キャンセル時 */
    @Override
    public void onDialogCancelled(int requestCode, Bundle result, DialogInterface dialog) {
        // nop
    }

    /** ダイアログボタン押下時のイベントを処理します：ダイアログ解消時 */
    @Override
    public void onDialogDismissed(int requestCode, Bundle result, DialogInterface dialog) {
        // Only the error alert created with code 257 closes this dialog; other request codes are
        // ignored.
        switch (requestCode) {
            case 257:
                onDismiss(getDialog());
                break;
        }
    }

    /** ダイアログボタン押下時のイベントを処理します：クリック時 */
    @Override
    public void onDialogClick(int requestCode, Bundle result, DialogInterface dialog, int which) {
        // nop
    }

    //--------------------------------
    // メンバ変数
    //--------------------------------

    /** サービス一覧のコンテナ */
    private LinearLayout serviceContainer;

    /** 提供課金商品ID */
    private String productId;

    /** 提供課金種別 */
    private PaymentRoute sellingType;

    /** 取得した提供課金サービス一覧 */
    private ServiceInfoList sellingProduct;

    //--------------------------------
    // コールバック I/F
    //--------------------------------

    public interface OnBillingServiceSelectListener {
        /**
         * Receives the product ID this dialog was opened with, then serviceId, serviceProductId,
         * sellingType, paymentType and pricePaymentType copied from the tapped ServiceInfo.
         */
        void onBillingServiceSelected(String productId, String serviceId, String serviceProductId,
                                      Integer sellingType, Integer paymentType, Integer pricePaymentType);
    }

}
