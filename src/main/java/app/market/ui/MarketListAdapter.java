/*
 * Base adapter for market list rows. Each row has three sections (banner, detail and "more"), and
 * only one of them is visible at a time. `getView` inflates `item_market_list` only when no usable
 * holder is attached. It caches the child views in an `ItemViewHolder` stored under a view tag,
 * then delegates content to the subclass's `bindViewHolder`. The holder's `show` methods pick the
 * visible section; `showBanner` and `showDetail` also clear the images of the detail or banner
 * section they hide.
 */
package app.market.ui;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RatingBar;

import androidx.fragment.app.Fragment;

import com.quatefen.agenda.R;
import com.quatefen.sdk_ui.view.FitImageView;
import com.quatefen.sdk_ui.view.ResourceImageView;
import com.quatefen.sdk_ui.view.UniversalImageView;
import com.quatefen.sdk_ui.widget.JButton;
import com.quatefen.sdk_ui.widget.JTextView;
import com.quatefen.sdk_ui.widget.ListBaseAdapter;

import agreement.ContentViewBinder;

/**
 * マーケットリスト項目データを表示するアダプタ
 *
 * @param <E> 項目データタイプ
 */
public abstract class MarketListAdapter<E> extends ListBaseAdapter<E> {
	/** ページ種別 */
	public String label;

	/** 所有Fragment */
	protected Fragment fragment;

	/**
	 * 項目ビュー保持クラス
	 */
	protected static class ItemViewHolder {
		/** バナー項目バインド用データ */
		public final BannerSection banner = new BannerSection();
		/** 詳細項目バインド用データ */
		public final DetailSection detail = new DetailSection();
		/** もっと見てバインド用データ */
		public final MoreSection more = new MoreSection();

		/** バナーセクション保持クラス */
		public class BannerSection {
			/** セクションコンテナ */
			public LinearLayout container;
			/** バナーイメージビュー */
			public FitImageView image;
		}

		/** 詳細セクション保持クラス */
		public class DetailSection {
			/** セクションコンテナ */
			public LinearLayout container;
			/** アイコン画像ビュー */
			public UniversalImageView icon;
			/** タイトル左アイコン画像ビュー */
			public ResourceImageView leftIcon;
			/** タイトル右アイコン画像ビュー */
			public ResourceImageView rightIcon;
			/** タイトル */
			public JTextView title;
			/** 評価 */
			public RatingBar rating;
			/** 1行目説明文 */
			public JTextView message1;
			/** 2行目説明文 */
			public JTextView message2;
		}

		/** もっと見てセクション保持クラス */
		public class MoreSection {
			/** セクションコンテナ */
			public LinearLayout container;
			/** もっと見てボタン */
			public JButton moreButton;
		}

		/**
		 * バナー画像リサイクル<br>
		 * ※設定したタグをクリアして画像を解除する
		 */
		protected void recycleBanner() {
			// Each holder field can be null, because it is filled from `findViewById`, which
			// returns null for an id missing from the layout.
			if(this.banner.image != null) {
				// Removing the listener tag keeps a recycled banner from holding a reference to
				// the previous row's listener.
				this.banner.image.setTag(R.id.vtag_listener, null);
				this.banner.image.clearImage();
			}
		}

		/**
		 * 詳細画像リサイクル
		 */
		protected void recycleDetail() {
			// All three detail images are cleared, each only if present.
			if(this.detail.icon != null) {
				this.detail.icon.clearImage();
			}
			if(this.detail.leftIcon != null) {
				this.detail.leftIcon.clearImage();
			}
			if(this.detail.rightIcon != null) {
				this.detail.rightIcon.clearImage();
			}
		}

		/**
		 * バナー表示
		 */
		protected void showBanner() {
			// Banner becomes visible and the other two sections are hidden.
			if(this.banner.container != null) {
				this.banner.container.setVisibility(View.VISIBLE);
			}
			if(this.detail.container != null) {
				this.detail.container.setVisibility(View.GONE);
			}
			if(this.more.container != null) {
				this.more.container.setVisibility(View.GONE);
			}
			// The hidden detail icons are released so a recycled row does not keep images it no
			// longer shows.
			recycleDetail();
		}

		/**
		 * 詳細表示
		 */
		protected void showDetail() {
			// Detail becomes visible; banner and "more" are hidden.
			if(this.banner.container != null) {
				this.banner.container.setVisibility(View.GONE);
			}
			if(this.detail.container != null) {
				this.detail.container.setVisibility(View.VISIBLE);
			}
			if(this.more.container != null) {
				this.more.container.setVisibility(View.GONE);
			}
			// The banner image and its listener tag are dropped when switching to the detail
			// section.
			recycleBanner();
		}

		/**
		 * もっと見て表示
		 */
		protected void showMore() {
			// Unlike the other two, this switch clears no images; hidden banner or detail images
			// stay loaded.
			if(this.banner.container != null) {
				this.banner.container.setVisibility(View.GONE);
			}
			if(this.detail.container != null) {
				this.detail.container.setVisibility(View.GONE);
			}
			if(this.more.container != null) {
				this.more.container.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * 項目データと項目Viewをバインドする
	 *
	 * @param position リスト内位置
	 * @param convertView Viewインスタンス
	 * @param holder 項目Viewホルダ
	 */
	protected abstract void bindViewHolder(int position, View convertView, ItemViewHolder holder);

	/**
	 * コンストラクタ
	 *
	 * @param context コンテキスト
	 */
	public MarketListAdapter(Context context) {
		super(context);
	}

	/**
	 * 対応するFragmentを設定する
	 *
	 * @param fragment Fragment
	 */
	public void setFragment(Fragment fragment) {
		// The fragment is stored for subclasses to reach through the protected field.
		this.fragment = fragment;
	}

	@Override
	public long getItemId(int position) {
		// The id is the position itself.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ItemViewHolder viewHolder = null;
		// A view is re-inflated when none is given or when its tag is not an `ItemViewHolder`, for
		// example a view coming from a different layout.
		if(convertView == null || !(convertView.getTag(R.id.vtag_view_holder) instanceof ItemViewHolder)) {
			// ViewHolderが未設定
			convertView = getInflater().inflate(R.layout.item_market_list, null, false);
			// Every child view is looked up once here and reused on later recycles.
			viewHolder = new ItemViewHolder();

			viewHolder.banner.container = (LinearLayout)convertView.findViewById(R.id.banner_container);
			viewHolder.banner.image = (FitImageView)convertView.findViewById(R.id.banner_image);

			viewHolder.detail.container = (LinearLayout)convertView.findViewById(R.id.detail_container);
			viewHolder.detail.icon = (UniversalImageView)convertView.findViewById(R.id.icon);
			viewHolder.detail.leftIcon = (ResourceImageView)convertView.findViewById(R.id.title_left_compound_icon);
			viewHolder.detail.rightIcon = (ResourceImageView)convertView.findViewById(R.id.title_right_compound_icon);
			viewHolder.detail.title = (JTextView)convertView.findViewById(R.id.title);
			viewHolder.detail.rating = (RatingBar)convertView.findViewById(R.id.rating);
			viewHolder.detail.message1 = (JTextView)convertView.findViewById(R.id.message_1);
			viewHolder.detail.message2 = (JTextView)convertView.findViewById(R.id.message_2);

			viewHolder.more.container = (LinearLayout)convertView.findViewById(R.id.more_container);
			viewHolder.more.moreButton = (JButton)convertView.findViewById(R.id.more);

			// 設定しておく
			convertView.setTag(R.id.vtag_view_holder, viewHolder);
		} else {
			// A recycled view reuses its cached holder, which skips the lookups.
			viewHolder = (ItemViewHolder)convertView.getTag(R.id.vtag_view_holder);
		}

		// データ内容の上書き
		E item = getItem(position);
		// The subclass receives the position, view and holder; the item fetched above is not
		// passed and is only stored as a tag afterwards.
		bindViewHolder(position, convertView, viewHolder);

		// Viewの項目にアイテムをバインドする
		convertView.setTag(R.id.vtag_item, item);

		// Scaling is applied on every bind, reused views included.
		ContentViewBinder.scaleView(convertView);
		return convertView;
	}
}
