package app.icon;

import android.content.res.Resources;
import android.util.TypedValue;

/**
 * Converts density-independent sizes of the drawn icons to pixels of the device's screen.
 */
final class Dimens {

	private Dimens() {
	}

	static float dpToPx(float dp) {
		return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, Resources.getSystem().getDisplayMetrics());
	}
}
