/*
 * Reads the Google Play services advertising ID off the main thread. It returns null when the user
 * has limited ad tracking. getAdvertisingId passes every failure on to the caller, while
 * getAdvertisingIdSafe wraps it and turns failures into null. Both reject main-thread calls first,
 * and the ID is logged only in debug builds.
 */
package agreement;

import android.content.Context;
import android.util.Log;

import java.io.IOException;

import app.util.BuildConfigReader;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;

public class AdvertisingIdUtil {
    private static final String LOG_TAG = "c";

    /**
     * Google Advertising IDを取得する。必ずバックグランドで呼び出すこと。
     * @return 広告ID追跡拒否の場合はnull
     */
    public static String getAdvertisingId(Context context) throws GooglePlayServicesNotAvailableException, GooglePlayServicesRepairableException, IOException {
        // getAdvertisingIdInfo blocks, so a main-thread call fails fast with IllegalStateException
        // before reaching it.
        if (AppUtils.isMainThread()) {
            if (BuildConfigReader.debug) {
                Log.e(LOG_TAG, "AdvertisingUtil#getGoogleAdvertisingId, Please call from the background thread!!");
            }
            throw new IllegalStateException("AdvertisingUtil#getGoogleAdvertisingId, Please call from the background thread!!");
        }

        // ネットワークに接続していない場合は、取得しない
        if (!AppUtils.isNetworkConnected(context)) {
            if (BuildConfigReader.debug) {
                Log.e(LOG_TAG, "AdvertisingUtil#getGoogleAdvertisingId, Network disconnected.");
            }
            throw new IllegalStateException("AdvertisingUtil#getGoogleAdvertisingId, Network disconnected.");
        }

        // Advertising IDの取得
        AdvertisingIdClient.Info info = AdvertisingIdClient.getAdvertisingIdInfo(context);
        // With limit-ad-tracking on, the ID is withheld and null is returned, the same value
        // getAdvertisingIdSafe uses for failures.
        if (info.isLimitAdTrackingEnabled()) {
            // 広告ID追跡が拒否されている場合はtrue
            if (BuildConfigReader.debug) {
                Log.i(LOG_TAG, "Tracking of advertising is denied.");
            }
            return null;
        }

        if (BuildConfigReader.debug) {
            Log.i(LOG_TAG, "Google Advertising Id = " + info.getId());
        }
        return info.getId();
    }

    /**
     * Google Advertising IDを取得する。必ずバックグランドで呼び出すこと。取得時の例外は返さない。
     * @return IDが取得できないor広告ID追跡拒否の場合はnull
     */
    public static String getAdvertisingIdSafe(Context context) {
        // This check sits outside the try, so a main-thread call still throws here rather than
        // returning null.
        if (AppUtils.isMainThread()) {
            if (BuildConfigReader.debug) {
                Log.e(LOG_TAG, "AdvertisingUtil#safeGetGoogleAdvertisingId, Please call from the background thread!!");
            }
            throw new IllegalStateException("AdvertisingUtil#safeGetGoogleAdvertisingId, Please call from the background thread!!");
        }
        try {
            // Any other exception from getAdvertisingId becomes null after a debug-only log,
            // including its network-disconnected IllegalStateException and Play services errors.
            return getAdvertisingId(context);
        } catch (Exception e) {
            if (BuildConfigReader.debug) {
                Log.e(LOG_TAG, "Failed to get google Advertising Id.", e);
            }
            return null;
        }
    }
}
