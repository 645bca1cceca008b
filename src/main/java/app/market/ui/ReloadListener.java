package app.market.ui;

/**
 * もっと読みイベントを通知するリスナ
 */
public interface ReloadListener {
	/**
	 * 再読込開始時に呼び出される
	 */
	void onReload();
}
