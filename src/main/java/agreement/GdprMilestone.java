/*
 * Tracks which GDPR agreement version the user has accepted, stored as an int preference, and
 * compares enum milestones against it. necessary is false outside the European countries
 * LocaleUtils reports and for UNKNOWN, and then available returns true. Otherwise a milestone is
 * available only when the stored version is at least its own.
 */
package agreement;

import android.content.Context;
import android.util.Log;

import app.util.BuildConfigReader;
import app.util.LocaleUtils;
import app.util.PrefUtils;

import java.util.Locale;

public enum GdprMilestone {
    UNKNOWN(0),
    VERSION1(1),
    ;
    private static final String KEY = "agreement_version_gdpr";
    public final int version;

    GdprMilestone(int version) {
        this.version = version;
    }

    @Deprecated
    public static boolean decrement(Context context) {
        // Steps the stored version down by one. If the stored value is not a known milestone,
        // nothing changes and false is returned. If the lower value is unknown, the preference is
        // removed instead. For example, stored 1 gives 0, which is UNKNOWN, so the key is cleared
        // and false returned.
        int globalVersion = PrefUtils.getIntPref(context, KEY, UNKNOWN.version);
        if(versionAt(globalVersion) == UNKNOWN) {
            return false;
        }
        int newVersion = globalVersion - 1;
        if(versionAt(newVersion) == UNKNOWN) {
            PrefUtils.removePref(context, KEY);
            return false;
        }
        PrefUtils.putIntPref(context, KEY, newVersion);
        return true;
    }

    /**
     * Linear search over the constants. Any number without a matching milestone falls back to
     * UNKNOWN.
     */
    public static GdprMilestone versionAt(int version) {
        for(GdprMilestone milestone : values()) {
            if(milestone.version == version) return milestone;
        }
        return GdprMilestone.UNKNOWN;
    }

    public boolean available(Context context) {
        if(necessary(context)) {
            int version = PrefUtils.getIntPref(context, KEY, UNKNOWN.version);
            // With the preference unset, the stored version defaults to 0, so VERSION1 gives 1 <=
            // 0, false. Once 1 is stored, it gives true.
            boolean result = this.version <= version;
            if(BuildConfigReader.debug) Log.d("GDPRAgreementMilestone", String.format(Locale.US, "%s.available %s(agreedVersion=%d)", this.name(), result, version));
            return result;
        } else {
            if(BuildConfigReader.debug) Log.d("GDPRAgreementMilestone", String.format(Locale.US, "%s.available no GDPR", this.name()));
            return true;
        }
    }

    public static boolean currentAvailable(Context context) {
        // versionAt(VERSION1.version) resolves to VERSION1 itself, so this is VERSION1.available.
        return versionAt(VERSION1.version).available(context);
    }

    public boolean necessary(Context context) {
        return LocaleUtils.isEuropeanCountry(context) && this != UNKNOWN;
    }
}
