/*
 * Shows the market list for the calendar category. `newInstance` puts a title string resource id
 * and an optional list-type string into the fragment arguments. The two constants are returned to
 * the base list fragment as its scope and request category. The page adapter and the tool menu
 * each hold one entry, the localized search label. When a page whose label equals that label is
 * bound, a `MarketSearchFragment` for the calendar scope opens as a dialog.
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
 * カレンダーマーケット表示画面
 */
public class CalendarMarketFragment extends MarketListFragment {
	/** 用途 */
	private static final SettingScope KIND = SettingScope.CALENDAR;
	/** 一覧リクエスト用カテゴリ */
	private static final MarketCategory CATEGORY = MarketCategory.CALENDAR;

	/**
	 * インスタンス生成
	 *
	 * @param type 一覧種別
	 * @return CalendarMarketFragmentインスタンス
	 */
	public static CalendarMarketFragment newInstance(MarketListType type) {
		// 引数
		Bundle arguments = new Bundle();
		// The "title" key stores a string resource id, not the text itself.
		arguments.putInt("title", R.string.calendar);
		// A null type leaves "arg_list_type" out of the bundle entirely.
		if(type != null) {
			arguments.putString("arg_list_type", type.value());
		}

		CalendarMarketFragment fragment = new CalendarMarketFragment();
		fragment.setArguments(arguments);
		return fragment;
	}

	/**
	 * インスタンス生成
	 * ※あらかじめ引数付きでインスタンス生成するためのヘルパメソッド
	 *
	 * @return CalendarMarketFragmentインスタンス
	 */
	public static CalendarMarketFragment newDefaultInstance() {
		// Calls `newInstance` with `MarketListType.DEFAULT`, so the bundle always carries a list
		// type.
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
		// The position is ignored; every call returns the same single search entry.
		return new Object[] {
				// 検索
				getString(R.string.markets__search_text)
		};
	}

	@Override
	public void bindPage(int previous, int newPos, Object page, int positionOffset) {
		// The base binding runs first, then the label is checked.
		super.bindPage(previous, newPos, page, positionOffset);
		// The cast assumes the page is a String or null; any other object throws
		// `ClassCastException`.
		String label = (String)page;
		// The match is against the localized search string, so the label must come from the same
		// resource, as it does in `applyPageAdapter` and `getToolmenuItems`.
		if(!TextUtils.isEmpty(label) && label.equals(getString(R.string.markets__search_text))) {
			MarketSearchFragment fragment = MarketSearchFragment.newInstance(this, KIND);
			DialogHelper.showDialog(getActivity(), fragment);
		}
	}

	@Override
	protected void applyPageAdapter(ListAdapter adapter, int previous, int newPos) {
		// Clearing and then adding leaves an `ArrayAdapter` holding exactly one entry, the search
		// label; other adapter types are left untouched.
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
