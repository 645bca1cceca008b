package app.market.ui;

/**
 * マーケット項目ログイン通知を引き継ぐリスナ<br>
 * ※未ログイン状態で対応するマーケットにログインする際に呼び出される
 */
public interface LoginListener {
	/**
	 * ログイン選択時に呼び出される
	 *
	 * @param marketType マーケット種別
	 */
	void onLogin(MarketType marketType);
}
