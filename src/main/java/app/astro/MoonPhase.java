/*
 * Estimates the moon's age, in days since the last new moon, for a calendar day and draws a
 * matching phase icon on a Canvas. ageAtJulianDay turns the day's local noon into a modified
 * Julian date through time2jd. findNewMoonOffset then searches backward for the moment when the
 * series-based lunar and solar longitudes coincide. drawMoonPhase maps the age to an angle with
 * ageToAngle. It paints a disc from whole and half ellipses in white and a theme-derived color,
 * then outlines it. drawMoonPhaseAt chains these two steps for a Julian day number.
 */
package app.astro;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.text.format.DateUtils;
import android.text.format.Time;
import app.theme.CalendarColorSet;
import app.theme.ThemeManager;

public class MoonPhase {

    /**
     * Takes a modified Julian date and returns the moon's longitude in degrees in [0, 360). The
     * value is a mean term that is linear and quadratic in centuries, plus a sum of cosine
     * corrections.
     */
    private static double moonLongitude(double xtime) {
        double t1;
        double lonMoon;
        t1 = (xtime - 51544.5); // # of days from Epoch
        // Adds (64 + years since epoch) seconds, turned into days by dividing by 86400; at t1 = 0
        // this adds about 0.00074 days.
        t1 = t1 + ((64 + (t1 / 365.2425)) / 86400.); // # correct for delta T
        t1 = t1 / 36525.; // # of centuries from Epoch
        // Each bracketed angle is in degrees and is multiplied by the degrees-to-radians factor
        // before Math.cos. The mean term grows by about 481268 degrees per century, so the raw sum
        // is many turns and must be reduced below.
        lonMoon = 218.3166 + 481267.8811 * t1 - 0.0015 * t1 * t1
                + 6.2888 * Math.cos(0.017453292519943278 * (44.9630 + 477198.8680 * t1))
                + 1.2740 * Math.cos(0.017453292519943278 * (10.7400 + 413335.3500 * t1))
                + 0.6583 * Math.cos(0.017453292519943278 * (145.7000 + 890534.2200 * t1))
                + 0.2136 * Math.cos(0.017453292519943278 * (179.9300 + 954397.7400 * t1))
                + 0.1851 * Math.cos(0.017453292519943278 * (87.5300 + 35999.0500 * t1))
                + 0.1144 * Math.cos(0.017453292519943278 * (276.5000 + 966404.0000 * t1))
                + 0.0588 * Math.cos(0.017453292519943278 * (124.2000 + 63863.5000 * t1))
                + 0.0571 * Math.cos(0.017453292519943278 * (13.2000 + 377336.3000 * t1))
                + 0.0533 * Math.cos(0.017453292519943278 * (280.7000 + 1367733.1000 * t1))
                + 0.0458 * Math.cos(0.017453292519943278 * (148.2000 + 854535.2000 * t1))
                + 0.0409 * Math.cos(0.017453292519943278 * (47.4000 + 441199.8000 * t1))
                + 0.0347 * Math.cos(0.017453292519943278 * (27.9000 + 445267.1000 * t1))
                + 0.0304 * Math.cos(0.017453292519943278 * (222.5000 + 513197.9000 * t1))
                + 0.0154 * Math.cos(0.017453292519943278 * (41.0000 + 75870.0000 * t1))
                + 0.0125 * Math.cos(0.017453292519943278 * (52.0000 + 1443603.0000 * t1))
                + 0.0110 * Math.cos(0.017453292519943278 * (142.0000 + 489205.0000 * t1))
                + 0.0107 * Math.cos(0.017453292519943278 * (246.0000 + 1303870.0000 * t1))
                + 0.0100 * Math.cos(0.017453292519943278 * (315.0000 + 1431597.0000 * t1))
                + 0.0085 * Math.cos(0.017453292519943278 * (111.0000 + 826671.0000 * t1))
                + 0.0079 * Math.cos(0.017453292519943278 * (188.0000 + 449334.0000 * t1))
                + 0.0068 * Math.cos(0.017453292519943278 * (323.0000 + 926533.0000 * t1))
                + 0.0052 * Math.cos(0.017453292519943278 * (107.0000 + 31932.0000 * t1))
                + 0.0050 * Math.cos(0.017453292519943278 * (205.0000 + 481266.0000 * t1))
                + 0.0040 * Math.cos(0.017453292519943278 * (283.0000 + 1331734.0000 * t1))
                + 0.0040 * Math.cos(0.017453292519943278 * (56.0000 + 1844932.0000 * t1))
                + 0.0040 * Math.cos(0.017453292519943278 * (29.0000 + 133.0000 * t1))
                + 0.0038 * Math.cos(0.017453292519943278 * (21.0000 + 1781068.0000 * t1))
                + 0.0037 * Math.cos(0.017453292519943278 * (259.0000 + 541062.0000 * t1))
                + 0.0028 * Math.cos(0.017453292519943278 * (145.0000 + 1934.0000 * t1))
                + 0.0027 * Math.cos(0.017453292519943278 * (182.0000 + 918399.0000 * t1))
                + 0.0026 * Math.cos(0.017453292519943278 * (17.0000 + 1379739.0000 * t1))
                + 0.0024 * Math.cos(0.017453292519943278 * (122.0000 + 99863.0000 * t1))
                + 0.0023 * Math.cos(0.017453292519943278 * (163.0000 + 922466.0000 * t1))
                + 0.0022 * Math.cos(0.017453292519943278 * (151.0000 + 818536.0000 * t1))
                + 0.0021 * Math.cos(0.017453292519943278 * (357.0000 + 990397.0000 * t1))
                + 0.0021 * Math.cos(0.017453292519943278 * (85.0000 + 71998.0000 * t1))
                + 0.0021 * Math.cos(0.017453292519943278 * (16.0000 + 341337.0000 * t1))
                + 0.0018 * Math.cos(0.017453292519943278 * (274.0000 + 401329.0000 * t1))
                + 0.0016 * Math.cos(0.017453292519943278 * (152.0000 + 1856938.0000 * t1))
                + 0.0012 * Math.cos(0.017453292519943278 * (249.0000 + 1267871.0000 * t1))
                + 0.0011 * Math.cos(0.017453292519943278 * (186.0000 + 1920802.0000 * t1))
                + 0.0009 * Math.cos(0.017453292519943278 * (129.0000 + 858602.0000 * t1))
                + 0.0008 * Math.cos(0.017453292519943278 * (98.0000 + 1403732.0000 * t1))
                + 0.0007 * Math.cos(0.017453292519943278 * (114.0000 + 790672.0000 * t1))
                + 0.0007 * Math.cos(0.017453292519943278 * (50.0000 + 405201.0000 * t1))
                + 0.0007 * Math.cos(0.017453292519943278 * (186.0000 + 485333.0000 * t1))
                + 0.0007 * Math.cos(0.017453292519943278 * (127.0000 + 27864.0000 * t1))
                + 0.0006 * Math.cos(0.017453292519943278 * (38.0000 + 111869.0000 * t1))
                + 0.0006 * Math.cos(0.017453292519943278 * (156.0000 + 2258267.0000 * t1))
                + 0.0005 * Math.cos(0.017453292519943278 * (90.0000 + 1908795.0000 * t1))
                + 0.0005 * Math.cos(0.017453292519943278 * (24.0000 + 1745069.0000 * t1))
                + 0.0005 * Math.cos(0.017453292519943278 * (242.0000 + 509131.0000 * t1))
                + 0.0004 * Math.cos(0.017453292519943278 * (223.0000 + 39871.0000 * t1))
                + 0.0004 * Math.cos(0.017453292519943278 * (187.0000 + 12006.0000 * t1));
        // Java's % keeps the sign of the dividend; for example, -30 % 360 is -30, so negative
        // results get 360 added to land in [0, 360).
        lonMoon = lonMoon % 360;
        if (lonMoon < 0)
            lonMoon += 360;
        return lonMoon;
    }

    /**
     * Same scheme for the sun, but t is counted in years of 365.25 days and the corrections are
     * sines; the mean motion is 360.00769 degrees per year.
     */
    private static double sunLongitude(double xtime) {
        double t, lonsun;
        t = (xtime - 51544.5); // # of days from Epoch
        t = t + ((64 + (t / 365.24250)) / 86400); // # correct for delta T
        t = t / 365.25; // # of years from Epoch
        lonsun = 280.46030 + (360.00769) * t + (1.9146 - 0.00005 * t) * Math.sin(0.017453292519943278 * (357.5380 + 359.9910 * t))
                + 0.0200 * Math.sin(0.017453292519943278 * (355.0500 + 719.9810 * t))
                + 0.0048 * Math.sin(0.017453292519943278 * (234.9500 + 19.3410 * t))
                + 0.0020 * Math.sin(0.017453292519943278 * (247.1000 + 329.6400 * t))
                + 0.0018 * Math.sin(0.017453292519943278 * (297.8000 + 4452.6700 * t))
                + 0.0018 * Math.sin(0.017453292519943278 * (251.3000 + 0.2000 * t))
                + 0.0015 * Math.sin(0.017453292519943278 * (343.2000 + 450.3700 * t))
                + 0.0013 * Math.sin(0.017453292519943278 * (81.4000 + 225.1800 * t))
                + 0.0008 * Math.sin(0.017453292519943278 * (132.5000 + 659.2900 * t))
                + 0.0007 * Math.sin(0.017453292519943278 * (153.3000 + 90.3800 * t))
                + 0.0007 * Math.sin(0.017453292519943278 * (206.8000 + 30.3500 * t))
                + 0.0006 * Math.sin(0.017453292519943278 * (29.8000 + 337.1800 * t))
                + 0.0005 * Math.sin(0.017453292519943278 * (207.4000 + 1.5000 * t))
                + 0.0005 * Math.sin(0.017453292519943278 * (291.2000 + 22.8100 * t))
                + 0.0004 * Math.sin(0.017453292519943278 * (234.9000 + 315.5600 * t))
                + 0.0004 * Math.sin(0.017453292519943278 * (157.3000 + 299.3000 * t))
                + 0.0004 * Math.sin(0.017453292519943278 * (21.1000 + 720.0200 * t))
                + 0.0003 * Math.sin(0.017453292519943278 * (352.5000 + 1079.9700 * t))
                + 0.0003 * Math.sin(0.017453292519943278 * (329.7000 + 44.4300 * t));
        // Reduced into [0, 360) the same way as in moonLongitude.
        lonsun = lonsun % 360;
        if (lonsun < 0)
            lonsun += 360;
        return lonsun;
    }

    /**
     * Returns the days between now (a modified Julian date) and a new moon, found where the moon
     * and sun longitudes coincide. Each step divides the gap by 12.1818 degrees per day.
     */
    private static double findNewMoonOffset(double now) {
        // start searching...

        double MEAN_SYNODIC_MONTH = 29.552282913855095;

        double lastnewmoon = now;
        // At most 19 steps; the loop stops once the moon and sun longitudes differ by 0.0001
        // degree or less. Example: moon 100 and sun 40 gives a step back of 60 / 12.1818, about
        // 4.93 days.
        for (int i = 1; i < 20; i++) {
            double ra, rb;
            ra = moonLongitude(lastnewmoon);
            rb = sunLongitude(lastnewmoon);
            // ra - rb is not wrapped into plus or minus 180. For example, moon 10 and sun 350
            // gives -340, a step forward of about 27.9 days. The result can then be a new moon
            // after now.
            if (ra > rb) {
                if ((ra - rb) <= 0.0001) {
                    break;
                }
            } else {
                if ((ra - rb) >= -0.0001) {
                    break;
                }
            }
            // step back by the longitude difference over the moon's mean daily elongation
            lastnewmoon = lastnewmoon - ((ra - rb) / 12.1818);
        }
        // A negative diff means the found new moon lies after now. It is moved back one mean
        // synodic month, or two if it is more than a month ahead. If it lies more than a month
        // behind, it is moved forward one month. The shifted guess is then refined again.
        double diff = now - lastnewmoon;
        if ((diff < 0) || (diff > MEAN_SYNODIC_MONTH)) {
            if (diff < 0) {
                lastnewmoon = lastnewmoon - MEAN_SYNODIC_MONTH;
                if (diff < -MEAN_SYNODIC_MONTH) {
                    lastnewmoon = lastnewmoon - MEAN_SYNODIC_MONTH;
                }
            } else {
                lastnewmoon = lastnewmoon + MEAN_SYNODIC_MONTH;
            }

            // Same refinement as the first loop, started from the shifted guess so that it settles
            // on the new moon near that guess.
            for (int i = 1; i < 20; i++) {
                double ra, rb;
                ra = moonLongitude(lastnewmoon);
                rb = sunLongitude(lastnewmoon);
                if (ra > rb) {
                    if ((ra - rb) <= 0.0001)
                        break;
                } else {
                    if ((ra - rb) >= -0.0001)
                        break;
                }
                lastnewmoon = lastnewmoon - ((ra - rb) / 12.1818);
            }
        }
        // The offset after the last refinement is returned without a further range check.
        return now - lastnewmoon;
    }

    /**
     * day is the moon's age in days. The icon is centred on (x, y), with its outer circle at the
     * given radius. Shapes are painted in white and a colour taken from the CalendarColorSet and
     * the theme palette.
     */
    public static void drawMoonPhase(Canvas canvas, DimensionConverter dimen, CalendarColorSet color, float radius, float x, float y,
            double day) {

        // A 30-day cycle maps linearly onto 360 degrees; for example, an age of 7.5 gives 90.
        double moonAngle = ageToAngle(day);
        // The saved state is restored at the end, so the translate below does not leak to the
        // caller's later drawing.
        canvas.save();

        Paint paint = new Paint();
        paint.setAntiAlias(true);

        canvas.translate(x, y);

        // adjust moonAngle
        double dMonsize = radius / 2;
        double monsize = 1;
        // Only one wrap is applied in each direction; for example, -10 becomes 350.
        if (moonAngle < 0)
            moonAngle += 360;
        if (moonAngle > 360)
            moonAngle -= 360;

        // Half-width of the base ellipses is radius / 2. oval5 and the doubled curves use twice
        // that, which reaches the border circle's radius.
        double TFullA = dMonsize * monsize;
        double TFullB = dMonsize * monsize;

        // 0 moonAngle
        double THalfA = dMonsize * monsize * Math.cos(moonAngle * 0.017453277777777776);
        // TThilltA is the negation of THalfA, so abs(TThilltA - THalfA) is radius *
        // abs(cos(angle)), and a curve half-width of half that is (radius / 2) * abs(cos).
        // Example: radius 20 and angle 60 give 5, or 10 for the doubled curve.
        double TThilltA = -(dMonsize * Math.cos(moonAngle * 0.017453277777777776)) * monsize;

        // 180 moonAngle
        double FHalfA = dMonsize * monsize * Math.cos((moonAngle + 180) * 0.017453277777777776);
        // cos(a + 180) = -cos(a), so the F values are the T values negated and F-based curve
        // widths equal T-based ones.
        double FThilltA = -(dMonsize * Math.cos((moonAngle + 180) * 0.017453277777777776)) * monsize;

        Double.toString(moonAngle);

        CalendarColors palette = ThemeManager.getInstance().getPalette();
        // Starts from a weighted blend of title_color and back_color with weights 8 and 2, used
        // for both the border and the shaded part.
        int border_color = CalendarColors.blendWeighted(color.title_color, color.back_color, 8, 2);

        int moon_color = border_color;

        // On a background the palette reports as dark, both colours become opaque grey 0x50, 0x50,
        // 0x50.
        if (palette.isDarkColor(color.back_color)) {
            final int leveled_moon_color = Color.argb(0xFF, 0x50, 0x50, 0x50);
            border_color = leveled_moon_color;
            moon_color = leveled_moon_color;
        }

        // The ellipses are centred on the translated origin; the int casts truncate toward zero.
        RectF oval1 = new RectF((int) (0 - TFullA), (int) (0 - TFullB + 0), (int) (0 + TFullA), (int) (0 + TFullB + 0));
        RectF oval2 = new RectF((int) (0 - TFullA), (int) (0 - TFullB + 0), (int) (0 + TFullA), (int) (0 + TFullB + 0));
        RectF oval3 = new RectF((int) (0 - TFullA), (int) (0 - TFullB + 0), (int) (0 + TFullA), (int) (0 + TFullB + 0));
        RectF oval4 = new RectF((int) (0 - TFullA), (int) (0 - TFullB + 0), (int) (0 + TFullA), (int) (0 + TFullB + 0));
        // twice the size of the moon disc
        RectF oval5 = new RectF((int) (0 - TFullA * 2), (int) (0 - TFullB * 2 + 0), (int) (0 + TFullA * 2), (int) (0 + TFullB * 2 + 0));
        RectF curve;

        // Each quadrant fills a whole disc, paints the left half (drawArc from 90 sweeping 180
        // clockwise) in the other colour, then paints a centred ellipse whose half-width scales
        // with abs(cos). The white region traces: none at 0, right half at 90, whole disc at 180,
        // left half at 270, none at 360.
        if ((moonAngle >= 0) && (moonAngle < 90)) { // newmoon -> first quarter , screwet left
            // new moon
            paint.setColor(Color.WHITE);

            canvas.drawArc(oval1, 0, 360, true, paint);
            canvas.drawArc(oval2, 0, 360, true, paint);
            canvas.drawArc(oval5, 0, 360, true, paint);

            // moon
            paint.setColor(moon_color);
            canvas.drawArc(oval1, 90, 180, true, paint);
            canvas.drawArc(oval3, 90, 180, true, paint);
            canvas.drawArc(oval5, 90, 180, true, paint);

            // new moon (curve)
            curve = new RectF((int) ((0) - 0.5 * Math.abs(TThilltA - THalfA)), (int) (0 - TFullB + 0), (int) ((0) + 0.5 * Math.abs(TThilltA - THalfA)), (int) (0 + TFullB + 0));
            canvas.drawArc(curve, 0, 360, true, paint);

            // moon (curve)
            curve = new RectF((int) ((0) - 0.5 * Math.abs(FThilltA - FHalfA)), (int) (0 - TFullB + 0), (int) ((0) + 0.5 * Math.abs(FThilltA - FHalfA)), (int) (0 + TFullB + 0));
            canvas.drawArc(curve, 0, 360, true, paint);

            // moon
            curve = new RectF((int) ((0) - 0.5 * Math.abs(FThilltA - FHalfA) * 2), (int) (0 - TFullB * 2 + 0), (int) ((0) + 0.5 * Math.abs(FThilltA - FHalfA) * 2),
                    (int) (0 + TFullB * 2 + 0));
            canvas.drawArc(curve, 0, 360, true, paint);
        }

        // Here the ellipse is white, so white spreads past the right half; at 135 degrees it
        // reaches about 0.71 of the radius to the left.
        if ((moonAngle >= 90) && (moonAngle < 180)) { // first quarter -> full moon , screwet right
            // new moon
            paint.setColor(Color.WHITE);

            canvas.drawArc(oval1, 0, 360, true, paint);
            canvas.drawArc(oval2, 0, 360, true, paint);
            canvas.drawArc(oval5, 0, 360, true, paint);

            // moon
            paint.setColor(moon_color);

            canvas.drawArc(oval1, 90, 180, true, paint);
            canvas.drawArc(oval3, 90, 180, true, paint);
            canvas.drawArc(oval5, 90, 180, true, paint);

            // new moon
            paint.setColor(Color.WHITE);

            curve = new RectF((int) ((0) - 0.5 * Math.abs(FHalfA - FThilltA)), (int) (0 - TFullB + 0), (int) ((0) + 0.5 * Math.abs(FHalfA - FThilltA)), (int) (0 + TFullB + 0));
            canvas.drawArc(curve, 0, 360, true, paint);
            curve = new RectF((int) ((0) - 0.5 * Math.abs(FHalfA - FThilltA)), (int) (0 - TFullB + 0), (int) ((0) + 0.5 * Math.abs(FHalfA - FThilltA)), (int) (0 + TFullB + 0));
            canvas.drawArc(curve, 0, 360, true, paint);

            curve = new RectF((int) ((0) - 0.5 * Math.abs(FHalfA - FThilltA) * 2), (int) (0 - TFullB * 2 + 0), (int) ((0) + 0.5 * Math.abs(FHalfA - FThilltA) * 2),
                    (int) (0 + TFullB * 2 + 0));
            canvas.drawArc(curve, 0, 360, true, paint);

        }

        // Colours are swapped from the first half of the cycle. The paint stays white for the
        // ellipses, so the disc is all white at 180 and shrinks to the left half by 270.
        if ((moonAngle >= 180) && (moonAngle < 270)) { // full moon -> last quarter , screwet left
            // new moon
            paint.setColor(moon_color);
            canvas.drawArc(oval1, 0, 360, true, paint);
            canvas.drawArc(oval2, 0, 360, true, paint);
            canvas.drawArc(oval5, 0, 360, true, paint);

            // moon
            paint.setColor(Color.WHITE);
            canvas.drawArc(oval1, 90, 180, true, paint);
            canvas.drawArc(oval3, 90, 180, true, paint);
            canvas.drawArc(oval5, 90, 180, true, paint);

            // new moon
            curve = new RectF((int) ((0) - 0.5 * Math.abs(FHalfA - FThilltA)), (int) (0 - TFullB + 0), (int) ((0) + 0.5 * Math.abs(FHalfA - FThilltA)), (int) (0 + TFullB + 0));
            canvas.drawArc(curve, 0, 360, true, paint);

            // new moon
            curve = new RectF((int) ((0) - 0.5 * Math.abs(FHalfA - FThilltA)), (int) (0 - TFullB + 0), (int) ((0) + 0.5 * Math.abs(FHalfA - FThilltA)), (int) (0 + TFullB + 0));
            canvas.drawArc(curve, 0, 360, true, paint);

            // moon
            curve = new RectF((int) ((0) - 0.5 * Math.abs(FHalfA - FThilltA) * 2), (int) (0 - TFullB * 2 + 0), (int) ((0) + 0.5 * Math.abs(FHalfA - FThilltA) * 2),
                    (int) (0 + TFullB * 2 + 0));
            canvas.drawArc(curve, 0, 360, true, paint);
        }

        // The colour is reset to moon_color before the ellipses, so they eat into the white left
        // half until none is left near 360. An angle of exactly 360 matches no block, and only the
        // border is drawn.
        if ((moonAngle >= 270) && (moonAngle < 360)) { // last quarter -> new moon , screwet right
            // new moon
            paint.setColor(moon_color);
            canvas.drawArc(oval1, 0, 360, true, paint);
            canvas.drawArc(oval2, 0, 360, true, paint); // new moon (left)
            canvas.drawArc(oval5, 0, 360, true, paint);

            // moon
            paint.setColor(Color.WHITE);
            canvas.drawArc(oval1, 90, 180, true, paint);
            canvas.drawArc(oval3, 90, 180, true, paint);
            canvas.drawArc(oval5, 90, 180, true, paint);
            paint.setColor(moon_color);

            // new moon
            curve = new RectF((int) ((0) - 0.5 * Math.abs(TThilltA - THalfA)), (int) (0 - TFullB + 0), (int) ((0) + 0.5 * Math.abs(TThilltA - THalfA)), (int) (0 + TFullB + 0));
            canvas.drawArc(curve, 0, 360, true, paint);

            // new moon
            curve = new RectF((int) ((0) - 0.5 * Math.abs(FThilltA - FHalfA)), (int) (0 - TFullB + 0), (int) ((0) + 0.5 * Math.abs(FThilltA - FHalfA)), (int) (0 + TFullB + 0));
            canvas.drawArc(curve, 0, 360, true, paint);

            // new moon
            curve = new RectF((int) ((0) - 0.5 * Math.abs(FThilltA - FHalfA) * 2), (int) (0 - TFullB * 2 + 0), (int) ((0) + 0.5 * Math.abs(FThilltA - FHalfA) * 2),
                    (int) (0 + TFullB * 2 + 0));
            canvas.drawArc(curve, 0, 360, true, paint);
        }

        // border

        paint.setStrokeWidth(dimen.dpToPx(0.75f));
        // The border is drawn last in STROKE style, 0.75dp wide, so it outlines the disc without
        // covering the fills.
        paint.setColor(border_color);
        paint.setStyle(Paint.Style.STROKE);
        canvas.drawCircle(0, 0, radius, paint);

        canvas.restore();

    }

    /**
     * The mapping is linear with no wrap, so ages above 30 give angles above 360.
     */
    public static double ageToAngle(double age) {
        return (age / 30 * 360);
    }

    /**
     * Converts the Julian day number to an age and then draws it, with the same arguments as
     * drawMoonPhase.
     */
    public static void drawMoonPhaseAt(Canvas canvas, DimensionConverter dimen, CalendarColorSet color, float radius, float x, float y,
            int julianDay) {
        double age = ageAtJulianDay(julianDay);
        drawMoonPhase(canvas, dimen, color, radius, x, y, age);
    }

    /**
     * Uses local noon of the given day; normalize recomputes the other fields, and the int cast
     * drops any fraction of julianDay.
     */
    public static double ageAtJulianDay(double julianDay) {
        Time time = new Time();
        time.setJulianDay((int) julianDay);
        time.hour = 12;
        time.normalize(false);
        // Subtracting 2400000.5 gives a modified Julian date, the scale that the 51544.5 offset in
        // the longitude series expects. The value is the requested noon, not a new moon.
        double dayOfNewMoon = time2jd(time) - 2400000.5;
        return findNewMoonOffset(dayOfNewMoon);
    }

    public static double time2jd(Time time) {
        // Milliseconds since the Unix epoch divided by milliseconds per day, plus 2440587.5, the
        // Julian date of that epoch.
        return time.toMillis(false) / (double) DateUtils.DAY_IN_MILLIS + 2440587.5;
    }

}
