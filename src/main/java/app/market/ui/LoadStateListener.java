package app.market.ui;

/**
 * 読込状態リスナ
 */
public interface LoadStateListener {
	/**
	 * 読込開始時に呼び出される
	 */
	void onLoadStarted();
	/**
	 * 読込終了時に呼び出される
	 */
	void onLoadFinished();
}
