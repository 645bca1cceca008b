/*
 * Process-wide facade over one ThemeResolver, reached through getInstance. init records the
 * application context and initialises the resolver; when asked, it also loads the colour set
 * registry and the font manager in parallel. prepare does the light form of init on demand. Every
 * other method forwards to the controller, so fonts, colours and sources reflect the resolver's
 * current active source, fallbacks and selection.
 */
package app.theme;

import android.content.Context;
import android.graphics.Typeface;

import app.astro.CalendarColors;
import app.astro.DimensionConverter;
import com.quatefen.sdk_db.QuatefenContract;
import app.util.AppUtils;
import app.util.SharedApplication;
import db.ViewType;

import java.lang.ref.WeakReference;

public class ThemeManager {

    private Context appContext = null;

    /**
     * Declared as ThemeController but always a ThemeResolver, which also implements
     * ThemeSourceListener, so the casts in resetActiveSource and setActiveSource always succeed.
     */
    private final ThemeController controller = new ThemeResolver();

    private static class ManagerHolder {
        private static final ThemeManager instance = new ThemeManager();
    }

    public static ThemeManager getInstance() {
        return ThemeManager.ManagerHolder.instance;
    }

    private ThemeManager() {
    }

    /**
     * Drops only the explicitly set source. Shared and local sources remain, so a source may still
     * be active afterwards.
     */
    public void resetActiveSource() {
        if (this.controller instanceof ThemeSourceListener) {
            ((ThemeSourceListener) this.controller).reset();
        }
    }

    public void setActiveSource(CalendarSource calendarSource) {
        if (this.controller instanceof ThemeSourceListener) {
            ((ThemeSourceListener) this.controller).setActiveSource(calendarSource);
        }
    }

    /**
     * Clears the shared and local sources but keeps an explicitly set one.
     */
    public void clearSources() {
        this.controller.clearSources();
    }

    /**
     * True whenever any source is available, not only after a theme load; an explicitly set source
     * counts too.
     */
    public boolean isLoaded() {
        return (this.controller.hasActiveSource());
    }

    public int getFontSize() {
        return this.controller.getFontSize();
    }

    public DimensionConverter getLayout() {
        return (this.controller.getLayout());
    }

    /**
     * Same converter as getLayout.
     */
    public DimensionConverter getDensity() {
        return getLayout();
    }

    /**
     * The colour set of the source chain (null when no source gives one).
     */
    public CalendarColorSet getDefaultTheme() {
        return this.controller.getDefaultTheme();
    }

    /**
     * Makes sure the controller has been initialised (with the application's context, without the
     * heavy resources) before its sizes or colours are read.
     */
    public void prepare() {
        // Both conditions must hold: once init has set appContext this does nothing, and without a
        // shared application it does nothing either.
        if (this.appContext == null && SharedApplication.getInstance() != null) {
            init(SharedApplication.getInstance(), false);
        }
    }

    public int getVariant() {
        return (this.controller.getVariant());
    }

    public CalendarColorSet getTheme() {
        return (this.controller.getTheme());
    }

    public CalendarColors getPalette() {
        return this.controller.getPalette();
    }

    public FontInfo getFontSet() {
        return (this.controller.getFontSet());
    }

    public Typeface getTypeface() {
        return (this.controller.getTypeface());
    }

    public Typeface getAltTypeface() {
        return (this.controller.getAltTypeface());
    }

    public Typeface getDefaultTypeface() {
        return (this.controller.getDefaultTypeface());
    }

    public ThemeController getController() {
        return this.controller;
    }

    public void applyTheme(QuatefenContract.Calendar calendar, LightCalendarFactory cache, FileProvider fileProvider) {
        this.controller.applyTheme(calendar, cache, fileProvider);
    }

    public void loadTheme(ThemeInfo theme, LightCalendarFactory cache, FileProvider fileProvider) {
        this.controller.loadTheme(theme, cache, fileProvider);
    }

    public void clearFallbackFont() {
        this.controller.clearFallbackFont();
    }

    public void clearFallbackTheme() {
        this.controller.clearFallbackTheme();
    }

    public void setFallbackFont(FontInfo font) {
        this.controller.setFallbackFont(font);
    }

    public void setFallbackTheme(CalendarColorSet theme) {
        this.controller.setFallbackTheme(theme);
    }

    public void setSelection(ViewType selection, Integer selectionValue, Integer selectionVariant, Integer selectionScale) {
        this.controller.setSelection(selection, selectionValue, selectionVariant, selectionScale);
    }

    /**
     * Reinitialises the controller on every call. ColorSetRegistry ignores repeated inits on its
     * own.
     */
    public void init(Context context, boolean heavy) {
        this.appContext = context.getApplicationContext();
        this.controller.init(context.getApplicationContext());
        if (heavy) {
            initHeavyResources(context);
        }
    }

    public void initHeavyResources(Context context) {
        // The tasks hold the context only weakly, so queued work does not keep it alive; if it has
        // been collected, the tasks pass null on.
        final WeakReference<Context> contextRef = new WeakReference<Context>(context);
        final Runnable colorsetRunner = new Runnable() {
            @Override
            public void run() {
                Context context = contextRef.get();
                // No data file is given, so the registry reads only its XML resource.
                ColorSetRegistry.getInstance().init(context, null);
            }
        };

        final Runnable fontsetRunner = new Runnable() {
            @Override
            public void run() {
                Context context = contextRef.get();
                FontManager.getInstance().init(context, null);
            }
        };
        AppUtils.runInParallel(ThemeManager.class.getSimpleName(), ThemeManager.class.getSimpleName() + "#initHeavy", new Runnable[] {colorsetRunner, fontsetRunner});
    }

}
