/*
 * getCount adds one row after the items while label is non-empty, getItem returns null for that
 * row, and bindViewHolder uses the null to choose between the "more" row and a product row. For
 * example, 3 items with label set give a count of 4, and position 3 binds as the "more" row. A
 * product row fills its icon, premium and new marks, title, rating and two text lines from
 * ProductTexts, each only when the holder has that view.
 */
package app.market.ui;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;

import com.quatefen.agenda.R;

import app.event.model.EventItemInfo;

/**
 * マーケットのおすすめ・商品一覧のアダプタ
 * <p>label holds the next page token; while it is set, a last row with a "more" button follows
 * the items, and tapping it calls the reload listener (or the owning fragment when that is one).</p>
 */
public class MarketRecommendAdapter extends MarketListAdapter<EventItemInfo> {

    /** もっと見るリスナ */
    private ReloadListener reloadListener;

    public MarketRecommendAdapter(Context context) {
        super(context);
    }

    public void setOnReloadListener(ReloadListener listener) {
        this.reloadListener = listener;
    }

    /**
     * The "more" row is counted only while a next page token is set.
     */
    @Override
    public int getCount() {
        // With label null or empty the count equals the number of items and no "more" row is
        // shown.
        return getItems().size() + (TextUtils.isEmpty(label) ? 0 : 1);
    }

    /**
     * The "more" row has no item.
     */
    @Override
    public EventItemInfo getItem(int position) {
        // Positions at or past the end of the items return null, so super.getItem is only asked
        // for positions inside the items.
        return position < getItems().size() ? super.getItem(position) : null;
    }

    @Override
    protected void bindViewHolder(int position, View convertView, ItemViewHolder holder) {
        final EventItemInfo item = getItem(position);
        if (item == null) {
            // もっと見る
            holder.showMore();
            if (holder.more.moreButton != null) {
                // The click listener is set again on every bind, replacing whatever a recycled
                // view held.
                holder.more.moreButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The field is read at click time, so a listener set after binding still
                        // applies; the fragment is only the fallback when none was set.
                        ReloadListener listener = reloadListener;
                        if (listener == null && fragment instanceof ReloadListener) {
                            listener = (ReloadListener) fragment;
                        }
                        if (listener != null) {
                            listener.onReload();
                        }
                    }
                });
            }
            return;
        }

        holder.showDetail();
        final ItemViewHolder.DetailSection detail = holder.detail;
        if (detail.icon != null) {
            // An empty icon text clears the image, so a reused row does not keep the previous
            // product's icon.
            if (TextUtils.isEmpty(item.getProductIcon())) {
                detail.icon.clearImage();
            } else {
                detail.icon.loadUri(Uri.parse(item.getProductIcon()), null);
            }
        }
        // プレミアム・新着マーク
        if (detail.leftIcon != null) {
            // Visibility is set both ways on every bind because holders are reused across
            // products.
            detail.leftIcon.setVisibility(item.isPremium() ? View.VISIBLE : View.GONE);
            if (item.isPremium()) {
                detail.leftIcon.setImageResource(R.drawable.ic_market_premium);
            }
        }
        if (detail.rightIcon != null) {
            detail.rightIcon.setVisibility(item.isNew() ? View.VISIBLE : View.GONE);
            if (item.isNew()) {
                detail.rightIcon.setImageResource(R.drawable.ic_market_new);
            }
        }
        if (detail.title != null) {
            // A null name gives empty text instead of leaving the old row's title in place.
            detail.title.setText(item.getProductName() == null ? "" : item.getProductName());
        }
        // 評価は無い場合は表示しない
        if (detail.rating != null) {
            final Float rating = item.getRating();
            // A missing rating hides the bar and resets it to 0, so no stale value shows when it
            // reappears.
            detail.rating.setVisibility(rating == null ? View.GONE : View.VISIBLE);
            detail.rating.setRating(rating == null ? 0f : rating);
        }
        if (detail.message1 != null) {
            final String msg = ProductTexts.getFirstLine(getContext(), item);
            detail.message1.setText(msg);
            // ProductTexts returns null when the product has no such text, and the line is then
            // hidden.
            detail.message1.setVisibility(TextUtils.isEmpty(msg) ? View.GONE : View.VISIBLE);
        }
        if (detail.message2 != null) {
            final String msg = ProductTexts.getSecondLine(getContext(), item);
            detail.message2.setText(msg);
            detail.message2.setVisibility(TextUtils.isEmpty(msg) ? View.GONE : View.VISIBLE);
        }
    }
}
