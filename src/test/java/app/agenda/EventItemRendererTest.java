/*
 * Robolectric test that EventItemRenderer draws an event's title in the colour its colour number
 * picks from the current theme's colour set, not the default title colour.
 */
package app.agenda;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.quatefen.agenda.R;

import app.event.recur.EventData;
import app.theme.CalendarColorSet;
import app.theme.ThemeManager;

@RunWith(RobolectricTestRunner.class)
public class EventItemRendererTest {

    @Test
    public void titleShowsInItsCalendarsColour() {
        Context context = RuntimeEnvironment.getApplication();
        LayoutInflater inflater = LayoutInflater.from(context);
        CalendarColorSet colors = ThemeManager.getInstance().getTheme();
        EventItemRenderer renderer = new EventItemRenderer();
        // The view is created with a null parent, the same way a list adapter could call it before
        // attaching.
        View view = renderer.createView(context, inflater, null);
        EventData event = new EventData();
        event.title = "Meeting";
        // The calendar's colour number 3 in the shown calendar set.
        event.settingColor = 3;
        // An empty Bundle and a null last argument are enough for the title to be bound.
        renderer.bindView(context, inflater, new Bundle(), event, view, colors, null);

        int shown = ((TextView) view.findViewById(R.id.title)).getCurrentTextColor();
        // Colour number 3 selects the title_color_03 entry of the colour set.
        assertEquals(colors.title_color_03.intValue(), shown);
        // This also needs the theme's title_color_03 to differ from its default title_color; were
        // they equal, the test could not tell them apart.
        assertNotEquals(colors.title_color.intValue(), shown);
    }
}
