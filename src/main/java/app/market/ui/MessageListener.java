package app.market.ui;

/**
 * メッセージ表示リスナ
 */
public interface MessageListener {
	/**
	 * メッセージ表示時に呼び出される
	 *
	 * @param message メッセージ
	 */
	void showMessage(String message);
}
