package app.calendar.render;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.RectF;

import app.calendar.view.MonthLayout;
import app.calendar.view2.DayEvents;

/**
 * Draws the rokuyo (the six-day cycle of the Japanese old calendar) of the day.
 */
public class RokuyoRenderer implements Renderer {
    /** Indexed by (lunar month + lunar day) % 6. */
    static final String[] NAMES = {"大安", "赤口", "先勝", "友引", "先負", "仏滅"};

    /**
     * The rokuyo name of a julian day.
     */
    public static String nameOf(int julianDay) {
        LunarDate lunar = LunarDate.of(julianDay);
        return NAMES[(lunar.month + lunar.day) % 6];
    }

    @Override
    public boolean draw(Context context, Canvas canvas, DayEvents events, MonthLayout ly, RectF dateRect, int date) {
        if(! ly.isRokuyoEnabled()) {
            return false;
        }
        CornerLabel.draw(canvas, ly, dateRect, nameOf(date), ly.colorScheme.rokuyo_text_color);
        return true;
    }
}
