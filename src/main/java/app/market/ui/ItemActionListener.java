package app.market.ui;

/**
 * マーケット項目アクション通知を引き継ぐリスナ
 */
public interface ItemActionListener {
	/**
	 * アクション選択時に呼び出される
	 *
	 * @param marketType マーケット種別
	 * @param item 対象アイテム・定数
	 */
	void onActionSelected(MarketType marketType, Object item);
}
