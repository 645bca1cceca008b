/*
 * Shows the market list for the design category. The factory stores a title resource id and an
 * optional list-type string as arguments. The design scope and category constants go to the base
 * list fragment. The page adapter and the tool menu each hold only the localized search label.
 * Binding a page whose label matches that label opens a design-scoped `MarketSearchFragment` as a
 * dialog.
 */
package app.market.ui;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListAdapter;

import com.quatefen.agenda.R;
import com.quatefen.open.market.MarketListFragment;
import com.quatefen.open.market.MarketSearchFragment;

import types2.MarketCategory;
import types2.MarketListType;
import types2.SettingScope;

import app.astro.DialogHelper;

/**
 * デザインマーケット表示画面
 */
public class DesignMarketFragment extends MarketListFragment {
	/** 用途 */
	private static final SettingScope KIND = SettingScope.DESIGN;
	/** 一覧リクエスト用カテゴリ */
	private static final MarketCategory CATEGORY = MarketCategory.DESIGN;

	/**
	 * インスタンス生成
	 *
	 * @param type 一覧種別
	 * @return DesignMarketFragmentインスタンス
	 */
	public static DesignMarketFragment newInstance(MarketListType type) {
		// 引数
		Bundle arguments = new Bundle();
		// The title is passed as a string resource id under the "title" key.
		arguments.putInt("title", R.string.design);
		// No list-type entry is written when type is null.
		if(type != null) {
			arguments.putString("arg_list_type", type.value());
		}

		DesignMarketFragment fragment = new DesignMarketFragment();
		fragment.setArguments(arguments);
		return fragment;
	}

	/**
	 * インスタンス生成
	 * ※あらかじめ引数付きでインスタンス生成するためのヘルパメソッド
	 *
	 * @return DesignMarketFragmentインスタンス
	 */
	public static DesignMarketFragment newDefaultInstance() {
		// Uses the `DEFAULT` list type so callers need not pick one.
		return newInstance(MarketListType.DEFAULT);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = super.onCreateView(inflater, container, savedInstanceState);
		getArguments();
		return view;
	}

	@Override
	public SettingScope getMarketKind() {
		return KIND;
	}

	@Override
	protected MarketCategory getListRequest() {
		return CATEGORY;
	}


	@Override
	protected Object[] getToolmenuItems(int position) {
		// This is a single-entry menu; the same array comes back for every position.
		return new Object[] {
				// 検索
				getString(R.string.markets__search_text)
		};
	}

	@Override
	public void bindPage(int previous, int newPos, Object page, int positionOffset) {
		// The label check happens after the base class has bound the page.
		super.bindPage(previous, newPos, page, positionOffset);
		// A page that is neither a String nor null makes this cast throw.
		String label = (String)page;
		// The comparison is with the same localized resource used when filling the adapter, so
		// only the search entry opens the dialog.
		if(!TextUtils.isEmpty(label) && label.equals(getString(R.string.markets__search_text))) {
			MarketSearchFragment fragment = MarketSearchFragment.newInstance(this, KIND);
			DialogHelper.showDialog(getActivity(), fragment);
		}
	}

	@Override
	protected void applyPageAdapter(ListAdapter adapter, int previous, int newPos) {
		// After these two steps an `ArrayAdapter` contains only the search label.
		if(adapter instanceof ArrayAdapter) {
			((ArrayAdapter)adapter).clear();
		}
		if(adapter instanceof ArrayAdapter) {
			((ArrayAdapter)adapter).addAll(new Object[] {
				getString(R.string.markets__search_text)
			});
		}
	}
}
