/*
 * Supplies display-size, layout and colour lookups shared by concrete themes. init stores the
 * application context and measures the display, and the size getters measure again lazily if that
 * failed. getRawData hashes a string built from many subclass-supplied theme values, so any change
 * to those values gives a different digest. The per-view colour, text, background and theme
 * lookups ignore their arguments and return the subclass defaults, and getIdFor turns a percentage
 * transparency into an alpha byte.
 */
package app.theme;

import android.content.Context;
import android.graphics.Point;
import android.graphics.Typeface;
import android.view.Display;
import android.view.WindowManager;

import app.astro.DimensionConverter;
import spec.CalendarOptions;
import app.tiles.XYTileSet;
import app.util.AppUtils;
import db.ViewType;

/**
 * テーマ基礎クラス
 */
public abstract class AbstractCalendarStyle implements ThemeController {
	/**
	 * Holds the application context from init; while it is null, initDisplaySize returns without
	 * measuring.
	 */
	private Context context;
	private DimensionConverter dimensionConverter;
	/**
	 * Longer and shorter display sides in pixels, both null until a measurement succeeds.
	 */
	private Integer maxSize = null;
	private Integer minSize = null;

	private void initDisplaySize() {
		// Measures only while either side is unknown, so repeated calls after a success cost
		// nothing.
		if(minSize == null || maxSize == null) {
			final WindowManager windowManager = context == null ? null : (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
			if (windowManager == null) {
				return;
			}

			try {
				final Display display = windowManager.getDefaultDisplay();

				try {
					final Point size = new Point();
					// getRealSize is called through reflection, so any failure (including a
					// missing method) lands in the catch and leaves the sizes for the legacy
					// fallback below.
					Display.class.getMethod("getRealSize", Point.class).invoke(display, size);
					int smallestWidth = Math.min(size.x, size.y);
					int largestWidth = Math.max(size.x, size.y);
					minSize = smallestWidth;
					maxSize = largestWidth;
				} catch (Throwable t) {
					// Do nothing
				}

				// Fall back to the legacy size when the real size is unavailable
				if(minSize == null || maxSize == null || minSize == 0 || maxSize == 0) {
					//noinspection deprecation
					minSize = Math.min(display.getWidth(), display.getHeight());
					//noinspection deprecation
					maxSize = Math.max(display.getWidth(), display.getHeight());
				}
			} catch (Exception e) {
				// Ignore
			}
		}
	}

	@Override
	public int getVariant() {
		// Checked again inside the lock so only one thread measures; locks PresetTheme.class
		// rather than this instance.
		if (minSize == null) {
			synchronized (PresetTheme.class) {
				if (minSize == null) {
					initDisplaySize();
				}
			}
		}
		// -1 means the size could not be measured, e.g. when init has not run yet.
		return minSize != null ? minSize : -1;
	}

	@Override
	public int getFontSize() {
		if(maxSize == null){
			synchronized (PresetTheme.class) {
				if (maxSize == null) {
					initDisplaySize();
				}
			}
		}
		return maxSize != null ? maxSize : -1;
	}

	@Override
	public DimensionConverter getLayout(){
		// Built once on first call with whatever context is stored at that moment.
		if(dimensionConverter == null){
			dimensionConverter = new DimensionConverter(context);
		}
		return dimensionConverter;
	}

	@Override
	public byte[] getRawData(){
		StringBuilder builder = buildSignature();
		// A null signature hashes the bytes of an empty string.
		return AppUtils.md5((builder == null ? "" : builder.toString()).getBytes());
	}

	protected StringBuilder buildSignature() {
		// Parts are joined with no separators; a null Boolean becomes "false" and a null typeface,
		// source, colour set or font becomes "".
		return new StringBuilder()
				.append(booleanToString(hasActiveSource())).append(booleanToString(isSourceReady()))
				.append(booleanToString(isThemeChanging())).append(getThemeKey(getActiveSource()))
				.append(booleanToString(isLightMode())).append(getStyleKey(getTheme()))
				.append(booleanToString(isNightMode())).append(getBorderKey(getFontSet()))
				.append(typefaceToString(getTypeface())).append(typefaceToString(getAltTypeface()))
				.append(typefaceToString(getDefaultTypeface()));
	}

	@Override
	public Integer getIdFor(ViewType type, Integer jd, Integer positionXIndex, Integer positionYIndex) {
		XYTileSet tileSet = getColorsFor(type, jd, positionXIndex, positionYIndex);
		ImageLayer layer = tileSet == null ? null : tileSet.getYLong();
		Float transparency = layer == null ? null : layer.getTransparency();
		if (transparency != null) {
			// Percent to alpha: 50 gives round(127.5) = 128, and 100 gives 255.
			return Math.round(transparency * 255 / 100f) % 256;
		}
		
		// Used only when the tile layer gives no transparency; the active source's calendar
		// options act as a fallback.
		CalendarSource style = hasActiveSource() ? getActiveSource() : null;
		CalendarOptions prop = style instanceof ThemeStyleSource ? ((ThemeStyleSource) style).getProperties() : null;
		transparency = prop == null ? null : prop.calendarTransparency;
		if (transparency != null) {
			return Math.round(transparency * 255 / 100f) % 256;
		}
		
		// Neither source gave a value: a layer present means half alpha 127, otherwise null.
		return layer != null ? 127 : null;
	}
	
	@Override
	public XYTileSet getColorsFor(ViewType type, Integer jd, Integer positionXIndex, Integer positionYIndex){
		return getDefaultColors();
	}
	
	@Override
	public XYTileSet getTextColors(ViewType type, Integer jd, Integer positionXIndex, Integer positionYIndex) {
		return getBaseColors();
	}
	
	@Override
	public XYTileSet getBackgroundColors(ViewType type, Integer jd, Integer positionXIndex, Integer positionYIndex) {
		return getAccentColors();
	}
	
	@Override
	public CalendarColorSet getThemeFor(ViewType type, Integer jd, Integer positionXIndex, Integer positionYIndex){
		return getDefaultTheme();
	}

	@Override
	public void init(Context context) {
		// Keeps the application context rather than the caller's context, then measures the
		// display straight away.
		this.context = context.getApplicationContext();
		initDisplaySize();
	}

	protected Context getContext() {
		return context;
	}
	
	protected String nonNullString(String text) {
		return text == null ? "" : text;
	}

	protected String booleanToString(Boolean value) {
		return value == null ? String.valueOf(false) : String.valueOf(value);
	}

	protected String intToString(Integer value) {
		return value == null ? "" : String.valueOf(value);
	}
	
	protected String typefaceToString(Typeface value) {
		// Typefaces enter the signature by hash code only.
		return value == null ? "" : intToString(value.hashCode());
	}
	
	protected String getThemeKey(CalendarSource src) {
		return src == null ? "" : intToString(src.hashCode());
	}
	
	protected String getStyleKey(CalendarColorSet colors) {
		return colors == null ? "" : nonNullString(colors.name);
	}
	
	protected String getBorderKey(FontInfo color) {
		return color == null ? "" : nonNullString(color.getKey());
	}
}
