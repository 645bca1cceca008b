package app.eventlist;

import app.content.WeblinkItem;
import app.event.recur.EventData;
import com.quatefen.open.events.ViewEvent;
import com.quatefen.sdk_db.QuatefenContract;

/**
 * 予定アクションクリックリスナ
 */
public interface EventActionListener {
	/**
	 * イベント選択
	 * @param event イベント
	 */
	void onEventSelected(QuatefenContract.Event event);

	/**
	 * イベント選択アクションクリック
	 * 
	 * @param action
	 *            イベントアクション
	 * @param event
	 *            イベント情報
	 */
	void onEventAction(ViewEvent action, QuatefenContract.Event event);
	
	/**
	 * イベント内容のリンク選択
	 * @param e イベント
	 * @param c リンク情報
	 * @param launch アプリ連携起動インタフェース
	 */
	void onEventContent(EventData e, QuatefenContract.EventContent c, WeblinkItem launch);
}
