package app.effect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;

import org.robolectric.RuntimeEnvironment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.calendar.view.MonthLayout;
import app.calendar.view2.DayColorResolver;
import app.calendar.view2.EventItem;
import app.event.recur.EventData;
import app.theme.CalendarColorSet;
import app.theme.PresetTheme;

/**
 * Checks how event colours reach the month layout's paints: DayColorResolver turns an event's ARGB
 * hex string into a colour, and applyCellPaint writes colour and alpha for important events. setUp
 * wires a MonthLayout with a colour set, a resolver and fresh month and year paints, which the
 * painter then writes into.
 */
@RunWith(RobolectricTestRunner.class)
public class CellPainterTest {
    private CalendarColorSet colors;
    private MonthLayout layout;
    private CellPainter painter;

    @Before
    public void setUp() {
        Context context = RuntimeEnvironment.getApplication();
        colors = new CalendarColorSet(context);
        layout = new MonthLayout();
        layout.colorScheme = colors;
        layout.dayStyler = new DayColorResolver(new PresetTheme(context, colors), colors);
        layout.monthPaint = new Paint();
        layout.yearPaint = new Paint();
        // The last two constructor arguments are null; only applyCellPaint is called on the
        // painter.
        painter = new MonthViewRenderer(context, null, null);
    }

    private static EventItem item(String colorArgb, boolean important) {
        EventData data = new EventData();
        data.title = "Meeting";
        data.colorArgb = colorArgb;
        data.important = important;
        return new EventItem(data);
    }

    @Test
    public void eventColourComesFromItsArgbDigits() {
        // "ffff0000" reads as alpha ff, red ff, green and blue 00, which is Color.RED; a null
        // string gives null rather than a default colour.
        assertEquals(Color.RED, layout.dayStyler.getEventColor(item("ffff0000", false), false).intValue());
        assertNull(layout.dayStyler.getEventColor(item(null, false), false));
    }

    @Test
    public void importantEventWithoutColourFallsBackToTheBarBorderColour() {
        painter.applyCellPaint(item(null, true), layout, false, false);
        // Both sides have their alpha forced to ff, so only the RGB of the bar border colour is
        // compared; the alpha of 24 is checked on the next line.
        assertEquals(Color.rgb(Color.red(colors.bar_event_border_color), Color.green(colors.bar_event_border_color), Color.blue(colors.bar_event_border_color)),
                layout.monthPaint.getColor() & 0xffffff | 0xff000000);
        assertEquals(24, layout.monthPaint.getAlpha());
    }

    @Test
    public void importantEventKeepsItsOwnColour() {
        painter.applyCellPaint(item("ff00ff00", true), layout, false, false);
        // For an event with its own colour the year paint is checked: 00ff00 with full alpha is
        // Color.GREEN, at an alpha of 160.
        assertEquals(Color.GREEN, layout.yearPaint.getColor() | 0xff000000);
        assertEquals(160, layout.yearPaint.getAlpha());
    }
}
