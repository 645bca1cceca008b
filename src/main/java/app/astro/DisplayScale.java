/*
 * Works out a UI scale factor from the screen's DisplayMetrics. The base is the shorter screen
 * side measured in units of 320dp. That base is multiplied by a fixed rate, which is chosen first
 * by density bucket and then by the shorter side in pixels. Screens that fit no tier get exactly
 * 1, and that value is not multiplied by the base.
 */
package app.astro;

import android.util.DisplayMetrics;

public class DisplayScale {
    public static float scaleFactor(DisplayMetrics metrics) {
        // Uses the shorter side, so portrait and landscape give the same result.
        int minPx = Math.min(metrics.heightPixels, metrics.widthPixels);

        float BASE_DENSITY = 160f;
        float BASE_DP_WIDTH = 320f;
        // Pixel count that 320dp spans at this density; for example, 320 dpi gives 320 * 2 = 640.
        float dp_w = BASE_DP_WIDTH * (metrics.densityDpi / BASE_DENSITY);
        // Shorter side in units of 320dp; for example, 1080 px over 640 gives 1.6875.
        float dp_scale = minPx / dp_w;
        // Used only to keep the 1440 and 1000 tiers away from screens whose shorter side is 600dp
        // or more.
        float minSideDp = Math.min((float) metrics.heightPixels, (float) metrics.widthPixels) / metrics.density;

        final float SCALE_rate_480_hdpi = 0.8f;
        final float SCALE_rate_800_ldpi = 0.71f;
        final float SCALE_rate_1000_mdpi = 0.87f;
        final float SCALE_rate_1280_xhdpi = 0.65f;
        final float SCALE_rate_1440_xxhdpi = 0.89f;
        final float SCALE_rate_320_hdpi = 0.9f;

        float scaleRate;
        // Buckets are tested in ascending order, so a density enters the first bucket whose upper
        // bound it does not exceed. Lower-density buckets accept smaller screens: down to 320 px
        // at 120 dpi or less, 480 px up to 160, 800 px up to 320, and 1000 px up to 560.
        if (metrics.densityDpi <= 120f) {
            if (minPx >= 1440 && minSideDp < 600f) {
                scaleRate = SCALE_rate_1440_xxhdpi;
            } else if (minPx >= 1280) {
                scaleRate = SCALE_rate_1280_xhdpi;
            } else if (minPx >= 1000 && minSideDp < 600f) {
                scaleRate = SCALE_rate_1000_mdpi;
            } else if (minPx >= 800) {
                scaleRate = SCALE_rate_800_ldpi;
            } else if (minPx >= 480) {
                scaleRate = SCALE_rate_480_hdpi;
            } else if (minPx >= 320) {
                scaleRate = SCALE_rate_320_hdpi;
            } else {
                // An early return skips dp_scale, so the result is exactly 1 and not rescaled.
                return 1f;
            }
        } else if (metrics.densityDpi <= 160f) {
            if (minPx >= 1440 && minSideDp < 600f) {
                scaleRate = SCALE_rate_1440_xxhdpi;
            } else if (minPx >= 1280) {
                scaleRate = SCALE_rate_1280_xhdpi;
            } else if (minPx >= 1000 && minSideDp < 600f) {
                scaleRate = SCALE_rate_1000_mdpi;
            } else if (minPx >= 800) {
                scaleRate = SCALE_rate_800_ldpi;
            } else if (minPx >= 480) {
                scaleRate = SCALE_rate_480_hdpi;
            } else {
                return 1f;
            }
        } else if (metrics.densityDpi <= 240f) {
            if (minPx >= 1440 && minSideDp < 600f) {
                scaleRate = SCALE_rate_1440_xxhdpi;
            } else if (minPx >= 1280) {
                scaleRate = SCALE_rate_1280_xhdpi;
            } else if (minPx >= 1000 && minSideDp < 600f) {
                scaleRate = SCALE_rate_1000_mdpi;
            } else if (minPx >= 800) {
                scaleRate = SCALE_rate_800_ldpi;
            } else {
                return 1f;
            }
        } else if (metrics.densityDpi <= 320f) {
            if (minPx >= 1440 && minSideDp < 600f) {
                scaleRate = SCALE_rate_1440_xxhdpi;
            } else if (minPx >= 1280) {
                scaleRate = SCALE_rate_1280_xhdpi;
            } else if (minPx >= 1000 && minSideDp < 600f) {
                scaleRate = SCALE_rate_1000_mdpi;
            } else if (minPx >= 800) {
                scaleRate = SCALE_rate_800_ldpi;
            } else {
                return 1f;
            }
        } else if (metrics.densityDpi <= 480f) {
            if (minPx >= 1440 && minSideDp < 600f) {
                scaleRate = SCALE_rate_1440_xxhdpi;
            } else if (minPx >= 1280) {
                scaleRate = SCALE_rate_1280_xhdpi;
            } else if (minPx >= 1000 && minSideDp < 600f) {
                scaleRate = SCALE_rate_1000_mdpi;
            } else {
                return 1f;
            }
        } else if (metrics.densityDpi <= 560f) {
            if (minPx >= 1440 && minSideDp < 600f) {
                scaleRate = SCALE_rate_1440_xxhdpi;
            } else if (minPx >= 1000 && minSideDp < 600f) {
                scaleRate = SCALE_rate_1000_mdpi;
            } else {
                return 1f;
            }
        } else {
            // Above 560 dpi no scaling is applied.
            return 1f;
        }

        // Example: 1080x1920 px at 320 dpi with density 2 gives minSideDp 540, which matches the
        // 1000 tier, so 1.6875 * 0.87 = 1.468125.
        return dp_scale * scaleRate;
    }
}
