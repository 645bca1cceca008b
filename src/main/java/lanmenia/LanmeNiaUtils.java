/*
 * Static helpers for the export screens. They build the intents and the filter used to talk to the
 * external package, check whether that package is installed and can take the export start action,
 * and wrap a numeric status code behind named accessors.
 */
package lanmenia;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import java.util.List;

import agreement.AppUtils;

/**
 * ユーティリティ。
 *
 */
public class LanmeNiaUtils implements LanmeNiaConstants {

    /**
     * Asks PackageManager for broadcast receivers that match the export start action within that
     * package. An empty list, as when the package is not installed, returns true.
     */
    public static boolean isExportReceiverMissing(Context context) {
        PackageManager m = context.getPackageManager();

        Intent i = new Intent("jp.co.johospace.quatefen.action.request.export_start");
        i.setPackage("jp.co.johospace.quatefen");

        // Checks the receiver for Quatefen
        List<ResolveInfo> list = m.queryBroadcastReceivers(i, 0);

        if (list.size() > 0) {
            return false;
        }
        else {
            return true;
        }
    }

    /**
     * Only the finish action is added, so a receiver registered with this filter gets only finish
     * broadcasts.
     */
    public static IntentFilter createFinishFilter() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("jp.co.johospace.quatefen.action.response.finish");
        return filter;
    }

    /**
     * A market-scheme URI for the package's store page; the system picks the app that handles
     * ACTION_VIEW for it.
     */
    public static Intent createMarketIntent() {
        return new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=jp.co.johospace.quatefen"));
    }

    public static boolean isQuatefenInstalled(Context context) {
        return AppUtils.hasApplicationInfo(context, "jp.co.johospace.quatefen");
    }

    public static boolean isStatusCodeNine(Context context) {
        return getStatusCode(context) == 9;
    }

    public static boolean isStatusCodeFiveOrSix(Context context) {
        int statusCode = getStatusCode(context);
        return statusCode == 5 || statusCode == 6;
    }

    public static boolean isStatusCodeFour(Context context) {
        return getStatusCode(context) == 4;
    }

    /**
     * This intent names no package, unlike the query in isExportReceiverMissing, so any receiver
     * registered for the action can get it.
     */
    public static Intent createExportStartIntent() {
        return new Intent("jp.co.johospace.quatefen.action.request.export_start");
    }

    public static int getStatusCode(Context context) {
        return 3;
    }

    public static boolean isReceiveEnabled(Context context, boolean enabled) {
        return false;
    }

    private static void setStatusCode(Context context, int code) {
        return;
    }

    public static void setStatusFive(Context context) {
        setStatusCode(context, 5);
    }

    public static void setStatusSix(Context context) {
        setStatusCode(context, 6);
    }

    public static void setStatusNine(Context context) {
        setStatusCode(context, 9);
    }

}
