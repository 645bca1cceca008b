package com.quatefen.open;

import androidx.fragment.app.Fragment;

/**
 * フラグメント選択コールバック
 */
public interface FragmentCallback {
	/**
	 * Fragmentの選択状態を通知する。
	 * @param fragment 選択されたFragment
	 */
	void onFragmentSelected(Fragment fragment);
}
