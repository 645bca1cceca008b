/*
 * Robolectric tests of the widget settings reached through content-resolver calls on per-widget
 * uris: put updates, get queries and del deletes. setUp registers InternalProvider before each
 * test, and the put and read helpers wrap the resolver calls with assertions. The tests check that
 * a key is replaced rather than duplicated, that deletes stay within one widget, and that a save
 * without a type is refused.
 */
package app.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.content.Context;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.net.Uri;

import com.quatefen.open.db.InternalContract;
import com.quatefen.open.db.dao.WidgetSettingDao;
import com.quatefen.open.providers.InternalProvider;

import java.util.HashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WidgetSettingStoreTest {

    private Context context;

    @Before
    public void setUp() {
        ProviderInfo info = new ProviderInfo();
        info.authority = InternalContract.AUTHORITY;
        // Creating the provider with this ProviderInfo registers it with Robolectric under
        // InternalContract.AUTHORITY, giving each test a fresh instance.
        Robolectric.buildContentProvider(InternalProvider.class).create(info);
        context = RuntimeEnvironment.getApplication();
    }

    /** Through the widget data provider (the manifest's); its settings uri: widgetsettings/{get|put|del}/{widget id}[/key]. */
    private static Uri uri(String action, int widgetId, String key) {
        Uri.Builder b = new Uri.Builder().scheme("content").authority("com.quatefen.agenda.appwidget")
                .appendPath("widgetsettings").appendPath(action).appendPath(Integer.toString(widgetId));
        if (key != null) {
            b.appendPath(key);
        }
        return b.build();
    }

    private void put(int widgetId, String key, String value) {
        ContentValues values = new ContentValues();
        // The type column is required; the last test expects an update without it to throw
        // IllegalArgumentException.
        values.put("type", 1);
        values.put("value", value);
        // Each put must report exactly one row changed, whether it adds the key or replaces it.
        assertEquals(1, context.getContentResolver().update(uri("put", widgetId, key), values, null, null));
    }

    private Map<String, String> read(int widgetId) {
        Map<String, String> settings = new HashMap<String, String>();
        // Queries every setting of the widget with the dao's column list, so that ROW_HANDLER can
        // read each row into a WidgetSetting.
        Cursor c = context.getContentResolver().query(uri("get", widgetId, null), WidgetSettingDao.COLUMNS, null, null, null);
        try {
            while (c.moveToNext()) {
                InternalContract.WidgetSetting row = new InternalContract.WidgetSetting();
                WidgetSettingDao.ROW_HANDLER.readRow(c, row);
                // A repeated layoutName would mean a second save left an extra row instead of
                // replacing the first.
                assertFalse("one row per key", settings.containsKey(row.layoutName));
                settings.put(row.layoutName, row.settingValue);
            }
        } finally {
            // Closed in finally so the cursor is released even when an assertion fails midway.
            c.close();
        }
        return settings;
    }

    @Test
    public void savingAKeyAgainReplacesItsValue() {
        put(7, "color_set", "preset:1");
        put(7, "color_set", "preset:2");
        put(7, "alpha", "80");
        Map<String, String> settings = read(7);
        // Three puts leave two keys because the second color_set replaced the first.
        assertEquals(2, settings.size());
        assertEquals("preset:2", settings.get("color_set"));
    }

    @Test
    public void deletingOneWidgetsKeyLeavesOtherWidgets() {
        put(7, "alpha", "80");
        put(8, "alpha", "40");
        // The key in the path limits the delete to widget 7's alpha row, so the count is 1 and
        // widget 8's row survives.
        assertEquals(1, context.getContentResolver().delete(uri("del", 7, "alpha"), null, null));
        assertTrue(read(7).isEmpty());
        assertEquals("40", read(8).get("alpha"));
    }

    @Test
    public void deletingTwoKeysOfOneWidgetLeavesOtherWidgets() {
        put(7, "alpha", "80");
        put(7, "color_set", "preset:1");
        put(8, "color_set", "preset:2");
        // Without a key segment the selection picks the keys. The count of 2 covers only widget
        // 7's rows, even though widget 8 also has a color_set.
        assertEquals(2, context.getContentResolver().delete(uri("del", 7, null), "key=? OR key=?", new String[]{"alpha", "color_set"}));
        assertTrue(read(7).isEmpty());
        assertEquals("preset:2", read(8).get("color_set"));
    }

    @Test(expected = IllegalArgumentException.class)
    public void saveWithoutTypeIsRejected() {
        ContentValues values = new ContentValues();
        values.put("value", "x");
        context.getContentResolver().update(uri("put", 7, "alpha"), values, null, null);
    }
}
