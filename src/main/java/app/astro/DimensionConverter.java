/*
 * Converts TypedValue units to pixels with the stored display metrics.
 */
package app.astro;

import android.content.Context;
import android.util.DisplayMetrics;
import android.util.TypedValue;

/**
 * 画面密度依存のない標準単位をPixcelに翻訳します。
 *
 */
public class DimensionConverter {
	private float fontScale = 1.0f;
	private DisplayMetrics metrics;
	public DimensionConverter(Context applicationContext) {
		this(applicationContext.getResources().getDisplayMetrics());
	}

	public DimensionConverter(DisplayMetrics metrics) {
		this.metrics = metrics;
	}


	public float applyDimension(int unit, float value) {
		// Pixel values skip TypedValue conversion and pass through unchanged.
		if (unit == TypedValue.COMPLEX_UNIT_PX) {
			return value;
		} else {
			return TypedValue.applyDimension(unit, value, metrics);
		}
	}

	public float dpToPx(float dp) {
		return applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp);
	}

	public float getDensity() {
		return DisplayScale.scaleFactor(metrics);
	}


	/**
	 * fontScale stays 1.0, so the factor is max(1, 0.8) = 1 and the result equals dpToPx; for
	 * example, 44 at density 2 gives 88.
	 */
	public float scaleFont(float px) {
		return (float) Math.max(1, fontScale * 0.8) * applyDimension(TypedValue.COMPLEX_UNIT_DIP, px);
	}

}
