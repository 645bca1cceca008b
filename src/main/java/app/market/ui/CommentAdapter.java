/*
 * Lists rating comments, with an optional "load more" row at the end. Each CommentItem is either a
 * comment row, with a non-null rating, or a "load more" row, with a null rating; getViewType
 * derives the type from that. getView inflates and caches one ViewHolder per row type, then
 * bindDetailView fills comment rows. addAll2 and notifyDataSetChanged together keep at most one
 * "load more" row, always last: new items are added before it, and it is appended again when
 * nextPageUrl is non-empty. Clicking it calls onRefresh on the registered fragment when that
 * fragment implements RefreshRetryListener.
 */
package app.market.ui;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RatingBar;

import androidx.fragment.app.Fragment;

import com.quatefen.agenda.R;
import com.quatefen.sdk_common.http.data.market.detail.RatingValue;
import com.quatefen.sdk_ui.view.UniversalImageView;
import com.quatefen.sdk_ui.widget.JButton;
import com.quatefen.sdk_ui.widget.JTextView;
import com.quatefen.sdk_ui.widget.ListBaseAdapter;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import agreement.ContentViewBinder;

public class CommentAdapter extends ListBaseAdapter<CommentAdapter.CommentItem> {

    private static final String TAG = CommentAdapter.class.getSimpleName();

    /**
     * 空でなければ、末尾に「さらに読み込む」項目を追加します。
     */
    public String nextPageUrl;
    public String productCode;

    /**
     * Read when a "load more" row is first inflated, so setFragment must be called before that row
     * is created; rows built earlier keep the older value.
     */
    private Fragment fragment;

    /**
     * コンストラクタ
     * @param context 使用するコンテキスト
     */
    public CommentAdapter(Context context) {
        super(context);
    }

    /**
     * 「さらに読み込む」ボタンのクリックを通知するフラグメントを登録します。
     * @param fragment フラグメント
     */
    public void setFragment(Fragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public long getItemId(int position) {
        // The position is the id, so ids are not stable when rows are inserted or removed.
        return position;
    }

    @Override
    public int getViewTypeCount() {
        // Must match the range of getItemViewType, which maps type 1 to 0 and type 2 to 1, as
        // ListView requires types from 0 to count minus 1.
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        return getItem(position).getViewType() - 1;
    }

    @Override
    public View getView(int position, View view, final ViewGroup parent) {
        ViewHolder holder;
        // A recycled view is reused only if it carries a ViewHolder tag. ListView recycles views
        // by item view type, so its holder has the right half filled.
        if(view != null && view.getTag(R.id.vtag_view_holder) instanceof ViewHolder) {
            holder = (ViewHolder) view.getTag(R.id.vtag_view_holder);
        } else {
            CommentItem info = getItem(position);
            holder = new ViewHolder();

            int viewType = info.getViewType();
            switch (viewType) {
                case 1: {
                    view = getInflater().inflate(R.layout.item_market_detail_comment, parent, false);
                    holder.detailHolder.container = (LinearLayout) view.findViewById(R.id.detail_container);
                    holder.detailHolder.icon = (UniversalImageView) view.findViewById(R.id.icon);
                    holder.detailHolder.nameView = (JTextView) view.findViewById(R.id.name);
                    holder.detailHolder.ratingBar = (RatingBar) view.findViewById(R.id.rating);
                    holder.detailHolder.firstMessage = (JTextView) view.findViewById(R.id.message_1);
                    holder.detailHolder.secondMessage = (JTextView) view.findViewById(R.id.message_2);
                    break;
                }
                case 2: {
                    view = getInflater().inflate(R.layout.item_market_detail_comment_more, parent, false);
                    holder.moreHolder.container = (LinearLayout) view.findViewById(R.id.more_container);
                    holder.moreHolder.moreButton = (JButton) view.findViewById(R.id.more);

                    // A weak reference keeps a recycled "load more" row from holding the fragment
                    // alive.
                    final WeakReference<Fragment> fragmentRef = new WeakReference<Fragment>(fragment);
                    holder.moreHolder.moreButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            Fragment target = fragmentRef.get();
                            if (target instanceof RefreshRetryListener) {
                                ((RefreshRetryListener) target).onRefresh();
                            }
                        }
                    });
                    break;
                }
                // getViewType only returns 1 or 2, so this branch is not reached by CommentItem
                // rows.
                default: {
                    return view;
                }
            }
            view.setTag(R.id.vtag_view_holder, holder);
        }
        ContentViewBinder.scaleView(view);
        bindDetailView(position, view, holder);
        return view;
    }

    /**
     * 個人アイコンの画像URL、名前、星評価を表示します。
     * @param position アイテムのポジション
     * @param convertView 表示対象
     * @param holder 表示に使用するViewのコレクション
     */
    protected void bindDetailView(final int position, View convertView, final ViewHolder holder) {
        CommentItem info = getItem(position);
        // "Load more" rows have no dynamic content, so only comment rows are bound.
        boolean buildMoreButton = 2 == info.getViewType();
        if (!buildMoreButton) {
            ViewHolder.DetailHolder detailHolder = holder.detailHolder;

            if (!TextUtils.isEmpty(info.rating.accountIcon)) {
                Uri uri = Uri.parse(info.rating.accountIcon);
                detailHolder.icon.setImageURI(uri);
                detailHolder.icon.setVisibility(View.VISIBLE);
            } else {
                detailHolder.icon.clearImage();
                detailHolder.icon.setVisibility(View.GONE);
            }

            if(!TextUtils.isEmpty(info.rating.nickname)) {
                detailHolder.nameView.setText(info.rating.nickname);
            } else {
                // An empty name is set explicitly so that a recycled view does not show the
                // previous row's name.
                detailHolder.nameView.setText("");
            }

            if(info.rating.rating != null) {
                detailHolder.ratingBar.setRating(info.rating.rating);
            } else {
                // A missing rating shows zero stars, for the same recycling reason.
                detailHolder.ratingBar.setRating(0);
            }

            String firstString = formatUpdateDate(info);
            String secondString = buildCommentText(info);
            detailHolder.firstMessage.setText(firstString);
            detailHolder.firstMessage.setVisibility(TextUtils.isEmpty(firstString) ? View.GONE : View.VISIBLE);
            detailHolder.secondMessage.setText(secondString);
            // buildCommentText always returns at least the heading and " : ", so the second line
            // is always shown.
            detailHolder.secondMessage.setVisibility(TextUtils.isEmpty(secondString) ? View.GONE : View.VISIBLE);
        }
    }

    /**
     * コメントの投稿日時を表す文字列を作るため、時刻の書式を変換します。
     * @param info コメントデータ
     * @return 指定された時刻の文字列表現
     */
    private String formatUpdateDate(CommentItem info) {
        String timeText = null;
        if(!TextUtils.isEmpty(info.rating.updateDate)) {
            // updateDate is taken as milliseconds since the epoch; a non-numeric value makes
            // Long.valueOf throw NumberFormatException. Example: "86400000" formats as
            // "1970.01.02" when the default time zone is UTC.
            Date updateDate = new Date(Long.valueOf(info.rating.updateDate));
            timeText = new SimpleDateFormat("yyyy.MM.dd").format(updateDate);
        }
        StringBuilder sb = new StringBuilder();
        if (timeText != null) {
            sb.append(timeText);
        }
        return sb.toString();
    }

    /**
     * 見出しとコメント本文を組み合わせた文章を作ります。
     * @param info コメントデータ
     * @return 見出しとコメント本文を組み合わせた文字列
     */
    private String buildCommentText(CommentItem info) {
        StringBuilder sb = new StringBuilder();
        // Example: a comment "Nice" gives the heading string followed by " : Nice"; a null or
        // empty comment leaves the line ending in " : ".
        sb.append(getContext().getString(R.string.markets__comment_sentence)).append(" : ");
        sb.append(TextUtils.isEmpty(info.rating.comment) ? "" : info.rating.comment);
        return sb.toString();
    }

    @Override
    public boolean addAll2(Collection<? extends CommentItem> items) {
        // The trailing "load more" row is removed first so that new comments are appended after
        // the real items rather than after it.
        if(getCount() > 0 && 2 == getItem(getCount() - 1).getViewType()) {
            removeAt(getCount() - 1);
        }
        return super.addAll2(items);
    }

    @Override
    public void notifyDataSetChanged() {
        // A "load more" row is appended only while nextPageUrl is non-empty and the list already
        // has items, and only when the last row is not already one.
        if(!TextUtils.isEmpty(nextPageUrl)) {
            // The list is only ever added to here. If nextPageUrl becomes empty, a "load more" row
            // that is already there stays.
            if (getCount() > 0 && 2 != getItem(getCount() - 1).getViewType()) {
                addItem(new CommentItem());
            }
        }
        super.notifyDataSetChanged();
    }

    /**
     * 登録されている星評価コメントデータをリストに取り出します。
     * @return 星評価コメントデータのリスト
     */
    public List<RatingValue> getRatings() {
        // "Load more" rows are skipped, so only real ratings are returned, in list order.
        List<RatingValue> ratingList = new ArrayList<RatingValue>(getCount());
        for (int i = 0; i < getCount(); i++) {
            CommentAdapter.CommentItem info = getItem(i);
            if (1 == info.getViewType()) {
                ratingList.add(info.rating);
            }
        }
        return ratingList;
    }

    /**
     * AdapterViewの各セルを表現するクラスです。
     */
    public static class CommentItem {
        public RatingValue rating;

        /**
         * レスポンスの星評価コメントリストを内部のリスト形式に組み替えます。
         * @param ratings 星評価コメントデータ
         * @return 内部のリスト形式
         */
        public static List<CommentItem> wrapRatings(List<RatingValue> ratings) {
            // ratings must not be null; an empty list gives an empty result.
            List<CommentItem> itemList = new ArrayList<CommentItem>(ratings.size());
            if (!ratings.isEmpty()) {
                for(RatingValue rating : ratings) {
                    itemList.add(new CommentItem(rating));
                }
            }
            return itemList;
        }

        /**
         * Used only for the "load more" row, whose rating stays null.
         */
        private CommentItem() {}

        public CommentItem(RatingValue rating) {
            super();
            this.rating = rating;
        }

        /**
         * 表示UIの種別を表現します。リストアイテムなら1、「さらに読み込む」ボタンなら2が返ります。
         */
        public int getViewType() {
            if(rating != null) {
                return 1;
            }
            return 2;
        }
    }

    /**
     * View Holder pattern. view definition of a cell.
     */
    protected static class ViewHolder {

        /**
         * Both sub-holders always exist, but getView fills only the one for the row's type; the
         * other's fields stay null.
         */
        public final MoreHolder moreHolder = new MoreHolder();
        public final DetailHolder detailHolder = new DetailHolder();

        /**
         * View Holder pattern. view definition of a cell.
         */
        public class MoreHolder {
            public LinearLayout container;
            public JButton moreButton;
        }

        /**
         * View Holder pattern. view definition of a cell.
         */
        public class DetailHolder {
            public LinearLayout container;
            public UniversalImageView icon;
            public JTextView nameView;
            public RatingBar ratingBar;
            public JTextView firstMessage;
            public JTextView secondMessage;
        }

    }
}
