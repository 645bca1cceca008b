/*
 * Shows a purchase list that always has one placeholder row with a "no purchased items" message.
 * refresh2, run from the constructor and on each refresh, clears the list and adds a single
 * placeholder, so the count is one after every refresh. getView ignores the item and always shows
 * the same text. The market type is Google Play, and both the restore and login controls are
 * hidden for every position.
 */
package app.market.ui;

import android.content.Context;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.quatefen.agenda.R;

import agreement.ContentViewBinder;
import app.paging2.Refreshable;
import app.util.BuildConfigReader;
import billing.PurchaseItem;

/**
 * 購入商品リストアダプタ
 */
public class NoPurchaseAdapter extends BaseMarketAdapter<PurchaseItem> implements Refreshable {

    private static final String TAG = NoPurchaseAdapter.class.getSimpleName();

    /**
     * 一覧表示の各行のデータです。ここではプレースホルダの代役です。
     */
    private class PlaceholderItem implements PurchaseItem {
    }

    public NoPurchaseAdapter(Context context) {
        super(context);
        refresh2();
    }

    @Override
    protected MarketType getMarketType() {
        return MarketType.GOOGLE_PLAY;
    }

    @Override
    protected boolean isRestoreVisible(int position) {
        return false;
    }

    @Override
    protected boolean isLoginVisible(int position) {
        return false;
    }

    private void resetItems() {
        // The list is cleared before the placeholder is added, so repeated refreshes never stack
        // placeholders.
        super.clear();
        super.addItem(new PlaceholderItem());
    }

    @Override
    public void refresh2() {
        if(BuildConfigReader.DEBUG) {
            Log.d(TAG, "Unsupported In-app Billing v3.");
        }
        resetItems();
        notifyDataSetChanged();
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        if(view == null) {
            // Any non-null convertView is reused and cast to TextView, which holds because this
            // adapter has only this one row layout.
            view = getInflater().inflate(R.layout.simple_list_item_1, null, false);
        }
        TextView textView = (TextView) view;
        textView.setText(R.string.markets__purchase_commodity_none);
        ContentViewBinder.scaleView(view);
        return view;
    }

    @Override
    protected String getSectionTitle() {
        return getContext().getString(R.string.purchase_on_google);
    }
}
