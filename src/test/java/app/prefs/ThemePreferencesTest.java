package app.prefs;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.pm.ProviderInfo;

import app.util.BuildConfigReader;
import com.quatefen.sdk_common.PreferencesProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
// A plain Application: the app's start applies the main calendar's theme on a background thread,
// which would race with the theme this test sets.
@Config(application = Application.class)
public class ThemePreferencesTest {

    private ThemePreferences prefs;

    @Before
    public void setUp() {
        ProviderInfo info = new ProviderInfo();
        info.authority = BuildConfigReader.providerAuthorityPreferences;
        Robolectric.buildContentProvider(PreferencesProvider.class).create(info);
        prefs = ThemePreferences.getInstance();
        prefs.init(RuntimeEnvironment.getApplication());
        prefs.setThemeProduct(null, null);
    }

    @Test
    public void themeValueOverridesCommonOnlyWhileThatThemeIsActive() {
        prefs.putCommonString("header_style", "plain");
        prefs.setThemeProduct(null, "theme-1");
        prefs.putStringDefault("header_style", "striped");
        assertEquals("theme-1", prefs.getThemeProductId());
        assertEquals("striped", prefs.getStringDefault("header_style", null));

        prefs.setThemeProduct(null, null);
        assertEquals("plain", prefs.getStringDefault("header_style", null));
    }

    @Test
    public void commonValueIsSeenUnderAnyTheme() {
        prefs.putCommonString("week_start", "monday");
        prefs.setThemeProduct(null, "theme-2");
        assertEquals("monday", prefs.getStringDefault("week_start", null));
        assertEquals("monday", prefs.getCommonString("week_start", null));
    }
}
