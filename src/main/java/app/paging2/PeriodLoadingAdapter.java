/*
 * Base for paging adapters that load day ranges around a center value. setCurrentPosition stores
 * the center and adds a first page, calling addNextPage for BEFORE and addPrevPage otherwise. The
 * period helpers then compute from-to pairs that stay on the load-order side of that center. Both
 * helpers return null until a center has been set.
 */
package app.paging2;

import android.content.Context;
import android.util.Log;
import android.util.Pair;

import java.util.Calendar;

import app.util.BuildConfigReader;
import app.util.TzDateTime;

public abstract class PeriodLoadingAdapter extends PagingAdapter {
    public enum LoadSide {
        /** 前を読み込む */
        BEFORE,
        /** 後を読み込む */
        AFTER
    }

    /** ログ用タグ */
    private final String logTag;
    /** 最初の読み込み順 */
    private final LoadSide loadOrder;
    /** 初期読み込み位置 */
    private Integer currentPosition = null;

    public PeriodLoadingAdapter(Context context, LoadSide loadOrder) {
        super(context);
        // The runtime subclass name is used as the debug log tag.
        logTag = getClass().getSimpleName();
        this.loadOrder = loadOrder;
    }

    /**
     * Updates center position in this adapter. Also add initial terminal view to specified position.
     *
     * @param position Terminal view is added to given position.
     */
    public final void setCurrentPosition(int position) {
        // The center is stored before the page call, so anything that reads getCurrentPosition
        // during that call sees the new value.
        this.currentPosition = position;
        if(LoadSide.BEFORE.equals(loadOrder)) {
            this.addNextPage(position);
        } else {
            this.addPrevPage(position);
        }
    }

    /**
    * 差分の読み込み期間の取得.
    *
    * @return [0]から[1]の間
    */
    protected final Pair<Integer, Integer> getDiffLoadingPeriod(Direction direction, Integer currentPosition, int periodDays) {
        Integer center = getCurrentPosition();
        if(center == null) {
            return null;
        }
        // Worked example with center 100 and BEFORE: direction PREV, position 90 and 7 days give
        // 83 and 90, both at most 100, so the pair is 83 to 90. With AFTER, NEXT and position 105
        // it gives 105 to 112. Ends on the wrong side of the center are clamped to it. The Integer
        // argument is unboxed here and must not be null.
        int smallPos = Direction.PREV.equals(direction) ? currentPosition - periodDays : currentPosition;
        int largePos = Direction.PREV.equals(direction) ? currentPosition : currentPosition + periodDays;
        int from = LoadSide.BEFORE.equals(loadOrder) ? Math.min(center, smallPos) : Math.max(center, smallPos);
        int to = LoadSide.BEFORE.equals(loadOrder) ? Math.min(center, largePos) : Math.max(center, largePos);
        if(BuildConfigReader.debug) Log.d(logTag, "getDiffLoadingPeriod : " + new TzDateTime(from) + " - " + new TzDateTime(to));
        return new Pair<>(from, to);
    }

    /**
     * 現在位置からの初期読み込み期間の取得.
     *
     * @return [0]から[1]の間
     */
    protected final Pair<Integer, Integer> getInitLoadingPeriod(int periodDays) {
        Integer center = getCurrentPosition();
        if(center == null) {
            return null;
        }
        // The far end is moved with Calendar day arithmetic from the center's time, so month
        // boundaries are handled by Calendar. It is then turned back into a day number with the
        // center's UTC offset. BEFORE yields periodDays back up to the center; AFTER yields the
        // center up to periodDays ahead.
        TzDateTime startDt = new TzDateTime();
        startDt.setTimeOfDay(center);
        Calendar endDt = Calendar.getInstance();
        endDt.setTimeInMillis(startDt.getMillis(false));
        int from;
        int to;
        if(LoadSide.BEFORE.equals(loadOrder)) {
            to = center;
            endDt.add(Calendar.DAY_OF_MONTH, -periodDays);
            from = TzDateTime.getJulianDayWithOffset(endDt.getTimeInMillis(), startDt.utcOffset);
        } else {
            from = center;
            endDt.add(Calendar.DAY_OF_MONTH, periodDays);
            to = TzDateTime.getJulianDayWithOffset(endDt.getTimeInMillis(), startDt.utcOffset);
        }
        if(BuildConfigReader.debug) Log.d(logTag, "getInitLoadingPeriod : " + new TzDateTime(from) + " - " + new TzDateTime(to));
        return new Pair<>(from, to);
    }

    /**
     * まだ読み込む予定があるか
     * @return まだ読み込める場合はtrue、読み込み終了か読み込みNGの場合false
     */
    public abstract boolean canLoadMore();

    protected final LoadSide getLoadOrder() {
        return loadOrder;
    }

    protected final Integer getCurrentPosition() {
        return currentPosition;
    }

}
