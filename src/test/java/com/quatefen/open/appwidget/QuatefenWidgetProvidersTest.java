/*
 * Exercises the month and list home-screen widgets and their configuration screens under
 * Robolectric. place creates a widget through ShadowAppWidgetManager, gives it a 250dp size, and
 * turns the job that onUpdate left pending in JobScheduler into JobParameters. The tests hand
 * those parameters straight to a provider service's handleJob and read the drawing back from the
 * host's views. addEvent saves events through the quick editor so the redrawn month and the list's
 * rows can be compared against them. The configuration tests check the activity's result and count
 * the settings rows stored for widget 9 through the widget data provider. Static fields pass the
 * image and its alignment into ThemedMonthService.
 */
package com.quatefen.open.appwidget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RemoteViewsService;
import android.widget.SpinnerAdapter;

import com.quatefen.agenda.R;
import com.quatefen.open.AppPermissionsAndIds.IntentAction;
import com.quatefen.open.appwidget.provider.QuatefenWidgetDataProvider;
import com.quatefen.open.events.NewEditActivity;
import com.quatefen.sdk_ui.widget.JOptionButton;

import app.prefs.GeneralPreferences;
import app.theme.CalendarColorSet;
import app.theme.ColorSetEntry;
import app.theme.PresetTheme;
import app.theme.ThemeController;
import app.tiles.XYTileSet;
import app.tiles.XYTileSetImpl;

import java.io.File;
import java.io.FileOutputStream;

import spec.ImageSpec;
import spec.SectionSpec;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAppWidgetManager;

@RunWith(RobolectricTestRunner.class)
public class QuatefenWidgetProvidersTest {

    /**
     * JUnit makes a new test instance for each test, so these are fetched afresh every time.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    private final AppWidgetManager manager = AppWidgetManager.getInstance(context);
    private final ShadowAppWidgetManager widgets = shadowOf(manager);

    /** Places a widget (the host calls onUpdate) with a 250dp square size; returns the job onUpdate scheduled. */
    private JobParameters place(Class<? extends QuatefenWidgetProvider> provider, int layout, IntentAction action, int[] id) {
        // The one-element array carries the new widget id out, because the return value is the
        // job.
        id[0] = widgets.createWidget(provider, layout);
        Bundle size = new Bundle();
        // Minimum and maximum width and height all set to 250, so any of them that the drawing
        // reads gives the same size.
        for (String key : new String[] {AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH,
                AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT}) {
            size.putInt(key, 250);
        }
        manager.updateAppWidgetOptions(id[0], size);
        // The job is looked up by the id of the widget's update action.
        JobInfo job = context.getSystemService(JobScheduler.class).getPendingJob(action.id);
        assertNotNull("onUpdate schedules the drawing job", job);
        // The job's extras carry the widget's id as the first entry of the id array.
        assertEquals(id[0], job.getExtras().getIntArray(AppWidgetManager.EXTRA_APPWIDGET_IDS)[0]);
        // Only the job's id and extras are filled in; every other argument is null, zero or false.
        return new JobParameters(null, null, job.getId(), job.getExtras(), null, null, 0, false, false, false, null, null, null);
    }

    /** Saves a new schedule for today through the quick editor, as the agenda's "+" does. */
    private void addEvent(String title) throws InterruptedException {
        // A plain intent with no extras opens the editor for a new event.
        Activity editor = Robolectric.buildActivity(NewEditActivity.class, new Intent(context, NewEditActivity.class)).setup().get();
        ((EditText) editor.findViewById(R.id.title)).setText(title);
        editor.findViewById(R.id.create).performClick();
        // Waits up to 100 rounds of 50 ms for the editor to finish after saving, idling the main
        // looper each round so the save's posted work runs.
        for (int i = 0; i < 100 && !editor.isFinishing(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private Bitmap drawnMonth(int widgetId) {
        // This cast assumes the host view's image view holds a BitmapDrawable.
        return ((BitmapDrawable) ((ImageView) widgets.getViewFor(widgetId).findViewById(R.id.image)).getDrawable()).getBitmap();
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void bothWidgetsDrawTwoEvents() throws Exception {
        int[] month = new int[1];
        JobParameters monthJob = place(QuatefenWidgetCalendarProvider.class, R.layout.appwidget_calendar, IntentAction.WIDGET_CALENDAR_UPDATE, month);
        assertTrue(Robolectric.setupService(QuatefenWidgetCalendarProvider.MyService.class).handleJob(monthJob, null));
        // The copy keeps the empty month's pixels for comparison after the next drawing.
        Bitmap empty = drawnMonth(month[0]).copy(Bitmap.Config.ARGB_8888, false);

        addEvent("Dentist");
        addEvent("Lunch");

        // The month is drawn again, with today's marks.
        assertTrue(Robolectric.setupService(QuatefenWidgetCalendarProvider.MyService.class).handleJob(monthJob, null));
        assertFalse(drawnMonth(month[0]).sameAs(empty));

        // The list: the host hands the adapter service the widget's data URI (its width here).
        int[] list = new int[1];
        JobParameters listJob = place(QuatefenWidgetListProvider.class, R.layout.appwidget_list, IntentAction.WIDGET_LIST_UPDATE, list);
        assertTrue(Robolectric.setupService(QuatefenWidgetListProvider.MyService.class).handleJob(listJob, null));
        // Set to events only, and to events and tasks (the task rows come from the tasks' query).
        for (String types : new String[] {"", "&event=true&task=true"}) {
            Intent intent = new Intent(context, QuatefenWidgetListProvider.MyAdapterService.class)
                    .setData(Uri.parse("content://com.quatefen.agenda.appwidget/schedule?width=250" + types));
            // A fresh adapter service and factory for each URI.
            RemoteViewsService.RemoteViewsFactory factory = Robolectric.setupService(QuatefenWidgetListProvider.MyAdapterService.class).onGetViewFactory(intent);
            // onCreate and then onDataSetChanged load the rows before getCount and getViewAt are
            // used.
            factory.onCreate();
            factory.onDataSetChanged();
            int titles = 0, notes = 0;
            for (int i = 0; i < factory.getCount(); i++) {
                // apply inflates the RemoteViews into a real view so its children can be
                // inspected.
                View row = factory.getViewAt(i).apply(context, null);
                ImageView title = row.findViewById(R.id.title);
                // A row counts as a title only when its title image view holds a bitmap; rows
                // without that view are skipped.
                if (title != null && title.getDrawable() instanceof BitmapDrawable) {
                    titles++;
                }
                // Today's header: its note ("Today") stands apart from the date.
                View note = row.findViewById(R.id.header_note);
                if (note != null && note.getVisibility() == View.VISIBLE) {
                    // Measuring with 0, which is UNSPECIFIED, for both sides and laying out at the
                    // measured size gives the children positions to compare.
                    row.measure(0, 0);
                    row.layout(0, 0, row.getMeasuredWidth(), row.getMeasuredHeight());
                    assertTrue(note.getLeft() > row.findViewById(R.id.header_title).getRight());
                    notes++;
                }
            }
            // Both passes must show exactly two titled rows; the URI's parameter string labels a
            // failure.
            assertEquals(types, 2, titles);
            assertTrue(notes > 0);
        }
    }

    /** The month widget under a theme whose background image carries the given alignment (1 top, 2 right, 4 start, 8 bottom). */
    public static class ThemedMonthService extends QuatefenWidgetCalendarProvider.MyService {
        static File image;
        static int align;

        @Override
        protected ThemeController getCurrentTheme() {
            // The same image spec serves both the x and the y section.
            ImageSpec spec = new ImageSpec();
            spec.path = image.getName();
            spec.align = align;
            SectionSpec section = new SectionSpec();
            section.x = spec;
            section.y = spec;
            // The spec keeps only the file's name, and the tiles are read from the file's folder.
            final XYTileSet tiles = new XYTileSetImpl(image.getParentFile(), section);
            // A preset theme with no colour set, whose default colours are these tiles.
            return new PresetTheme(this, (CalendarColorSet) null) {
                @Override
                public XYTileSet getDefaultColors() {
                    return tiles;
                }
            };
        }
    }

    private Bitmap drawnWithImageAligned(JobParameters job, int widgetId, int align) {
        // Set before the service is created, so the drawing reads it.
        ThemedMonthService.align = align;
        assertTrue(Robolectric.setupService(ThemedMonthService.class).handleJob(job, null));
        return drawnMonth(widgetId).copy(Bitmap.Config.ARGB_8888, false);
    }

    /** A wide image, red on its left half and blue on its right, is shown from its right end when aligned right. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void themeImageAlignedRightShowsItsRightEnd() throws Exception {
        // A 200 by 20 bitmap, red all over, then blue over the clipped right half from x 100 to
        // 200.
        Bitmap wide = Bitmap.createBitmap(200, 20, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(wide);
        canvas.drawColor(Color.RED);
        canvas.clipRect(100, 0, 200, 20);
        canvas.drawColor(Color.BLUE);
        // Written into the app's files folder, which the themed service's tiles read from.
        ThemedMonthService.image = new File(context.getFilesDir(), "wide.png");
        try (FileOutputStream out = new FileOutputStream(ThemedMonthService.image)) {
            wide.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        int[] month = new int[1];
        JobParameters monthJob = place(QuatefenWidgetCalendarProvider.class, R.layout.appwidget_calendar, IntentAction.WIDGET_CALENDAR_UPDATE, month);
        // The same widget and job are drawn twice with different alignments; a different part of
        // the image must show.
        Bitmap start = drawnWithImageAligned(monthJob, month[0], 4 | 1);
        Bitmap end = drawnWithImageAligned(monthJob, month[0], 2 | 1);
        assertFalse(end.sameAs(start));
    }

    @Test
    public void configSavesTheSettingsAndRedrawsTheWidget() {
        // Consent is set, so the configuration screen shows its setting button.
        GeneralPreferences.getInstance().putBooleanDefault("consent_of_user", true);
        // No widget is created for id 9; the test relies on the configuration screen alone.
        Intent configure = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE).setClass(context, WidgetCalendarConfigActivity.class)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 9);
        Activity activity = Robolectric.buildActivity(WidgetCalendarConfigActivity.class, configure).setup().get();
        activity.findViewById(R.id.setting).performClick();

        // The result has to be OK and carry widget 9's id.
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals(9, shadowOf(activity).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0));
        // Five settings rows are stored for widget 9.
        assertEquals(5, savedSettings(9));
        // Saving also leaves the month's drawing job pending.
        assertNotNull(context.getSystemService(JobScheduler.class).getPendingJob(IntentAction.WIDGET_CALENDAR_UPDATE.id));

        // Deleting the widget removes its stored settings rows.
        new QuatefenWidgetCalendarProvider().onDeleted(context, new int[] {9});
        assertEquals(0, savedSettings(9));
    }

    /** The widget's colour choices: the colour sets, without the settings' "Etc" row (it has no colours to draw with). */
    @Test
    public void configOffersNoEtcColourSet() {
        GeneralPreferences.getInstance().putBooleanDefault("consent_of_user", true);
        Intent configure = new Intent(context, WidgetCalendarConfigActivity.class).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 9);
        Activity activity = Robolectric.buildActivity(WidgetCalendarConfigActivity.class, configure).setup().get();
        SpinnerAdapter colours = ((JOptionButton) activity.findViewById(R.id.display_colorset)).getAdapter();
        for (int i = 0; i < colours.getCount(); i++) {
            // The adapter's items are cast to ColorSetEntry and compared by id.
            assertNotEquals("etc", ((ColorSetEntry) colours.getItem(i)).id);
        }
        // More than one entry is required, so an empty adapter cannot pass the loop above.
        assertTrue(colours.getCount() > 1);
    }

    private int savedSettings(int widgetId) {
        // Queries the READ settings URI for the widget and counts the rows; try-with-resources
        // closes the cursor.
        try (Cursor saved = context.getContentResolver().query(QuatefenWidgetDataProvider.buildWidgetSettingsUri(
                QuatefenWidgetDataProvider.SettingsAction.READ, widgetId, null), null, null, null, null)) {
            return saved.getCount();
        }
    }

    @Test
    public void configWithoutConsentSavesNothing() {
        // Without consent the screen shows no setting button and ends with RESULT_CANCELED.
        GeneralPreferences.getInstance().putBooleanDefault("consent_of_user", false);
        Intent configure = new Intent(context, WidgetListConfigActivity.class).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 9);
        Activity activity = Robolectric.buildActivity(WidgetListConfigActivity.class, configure).setup().get();
        assertNull(activity.findViewById(R.id.setting));
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
    }
}
