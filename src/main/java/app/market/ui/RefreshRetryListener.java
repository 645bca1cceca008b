package app.market.ui;

/**
 * 再読込イベントを通知するリスナ<br>
 * ※読込に失敗したアダプタから利用するインタフェース
 */
public interface RefreshRetryListener {
	/**
	 * 再読込開始時に呼び出される
	 */
	void onRetry();
	/**
	 * 更新時に呼び出される
	 */
	void onRefresh();
}
