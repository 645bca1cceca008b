package app.market.ui;

/**
 * 復元通知を引き継ぐリスナ
 */
public interface RestoreListener {
	/**
	 * 戻す選択時に呼び出される
	 *
	 * @param marketType マーケット種別
	 */
	void onRestore(MarketType marketType);
}
