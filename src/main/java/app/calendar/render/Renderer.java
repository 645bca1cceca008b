package app.calendar.render;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.RectF;

import app.calendar.view.MonthLayout;
import app.calendar.view2.DayEvents;

/**
 * カレンダーセル描画
 */
public interface Renderer {
    /**
     * 描画処理を実行する.
     * @param events イベント情報
     * @param ly カレンダー描画情報
     * @param dateRect 日付領域
     * @param date 対象日付
     * @return true:描画成功 / false:描画失敗
     */
    boolean draw(Context context, Canvas canvas, DayEvents events, MonthLayout ly, RectF dateRect, int date);
}
