/*
 * Builds a list adapter with a single section whose header row shows a title and optional login
 * and restore buttons, and hands clicks on those buttons to the owning fragment. Subclasses supply
 * the title and the market type. `setFragment` decides which buttons appear: a button is shown
 * only when the fragment implements the matching listener interface. Section indexing is fixed to
 * one section: every position maps to section 0, and the adapter itself is the only section
 * object.
 */
package app.market.ui;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.SectionIndexer;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.quatefen.agenda.R;
import com.quatefen.sdk_ui.widget.JButton;
import com.quatefen.sdk_ui.widget.ListBaseAdapter;

import agreement.ContentViewBinder;

import app.listing.SectionAdapter;

/**
 * マーケット基底クラスアダプタ
 *
 * @param <E> 項目データタイプ
 */
public abstract class BaseMarketAdapter<E> extends ListBaseAdapter<E>
		implements SectionAdapter, SectionIndexer, View.OnClickListener {
	/** 所有者Fragment */
	private Fragment fragment = null;

	/**
	 * コンストラクタ
	 *
	 * @param context コンテキスト
	 */
	public BaseMarketAdapter(Context context) {
		super(context);
	}

	/**
	 * Section名を示す項目表示Viewインスタンスを生成する。
	 *
	 * @param section 現在のセクション
	 * @param convertView 再利用可能なセクション表示に使うView
	 * @param parent セクション親ビュー
	 * @return セクション表示Viewインスタンス
	 */
	@Override
	public View getHeaderView(int section, View convertView, ViewGroup parent) {
		// A recycled header is reused as is; the section layout is inflated only when no view is
		// passed in.
		if(convertView == null){
			convertView = getInflater().inflate(R.layout.item_list_market_history_section, null, false);
		}
		TextView label = (TextView)convertView.findViewById(R.id.title);
		Button login = (JButton)convertView.findViewById(R.id.login);
		Button restore = (JButton)convertView.findViewById(R.id.restore);

		// The title comes from the subclass and is the same for every section number.
		label.setText(getSectionTitle());

		// ログイン状態は任意
		login.setVisibility(isLoginVisible(section) ? View.VISIBLE : View.GONE);
		// The adapter itself is the click listener, so `onClick` below must tell the buttons apart
		// by view id.
		login.setOnClickListener(this);

		// 戻す状態は任意
		restore.setVisibility(isRestoreVisible(section) ? View.VISIBLE : View.GONE);
		restore.setOnClickListener(this);

		// Scaling runs on every call, for newly inflated and reused headers alike.
		ContentViewBinder.scaleView(convertView);
		return convertView;
	}

	/**
	 * セクション見出しを返す
	 *
	 * @return セクション名見出し
	 */
	protected abstract String getSectionTitle();

	/**
	 * マーケット種別を返す
	 *
	 * @return マーケット種別
	 */
	protected abstract MarketType getMarketType();

	/**
	 * Fragmentを返す
	 *
	 * @return Fragment
	 */
	public final Fragment getFragment() {
		return fragment;
	}

	/**
	 * ログイン状態の表示可否を返す
	 *
	 * @param section セクション位置
	 * @return true=表示/false=非表示
	 */
	protected boolean isLoginVisible(int section) {
		// The section argument is ignored here. With no fragment set, `instanceof` on null is
		// false, so the button stays hidden.
		return (getFragment() instanceof LoginListener);
	}

	/**
	 * 戻す状態の表示可否を返す
	 *
	 * @param section セクション位置
	 * @return true=表示/false=非表示
	 */
	protected boolean isRestoreVisible(int section) {
		return (getFragment() instanceof RestoreListener);
	}

	/**
	 * 所有するFragmentを設定する
	 *
	 * @param fragment 所有Fragment
	 */
	public void setFragment(Fragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public long getItemId(int position) {
		// The row position doubles as the id, so ids are not stable when items are inserted or
		// removed.
		return position;
	}

	@Override
	public int getPositionForSection(int section) {
		// Every section starts at position 0, which matches the single section reported by
		// `getSections`.
		return 0;
	}

	@Override
	public int getSectionForPosition(int position) {
		return 0;
	}

	@Override
	public Object[] getSections() {
		// The only section object is the adapter itself.
		return new Object[] {this};
	}

	@Override
	public long getHeaderId(int section) {
		// Using the instance hash gives each adapter instance its own header id.
		return hashCode();
	}

	@Override
	public ItemKind getItemKind(int position) {
		return SectionAdapter.ItemKind.CUSTOM;
	}

	@Override
	public boolean isEnabledAt(int position) {
		return true;
	}

	@Override
	public void onClick(View v) {
		// A null view maps to -1, which matches no case, so nothing happens.
		int id = (v == null ? -1 : v.getId());
		switch(id) {
		case R.id.login:
			// ログインボタン
			Fragment fragment = getFragment();
			// The listener type is checked again at click time, because the fragment may have been
			// replaced through `setFragment` after the header was bound.
			if(fragment instanceof LoginListener) {
				((LoginListener)fragment).onLogin(getMarketType());
			}
			break;
		case R.id.restore:
			// 戻すボタン
			Fragment fragment2 = getFragment();
			if(fragment2 instanceof RestoreListener) {
				((RestoreListener)fragment2).onRestore(getMarketType());
			}
			break;
		}
	}
}
