/*
 * Maps a URI's authority to an integer code through two parallel arrays. Only the addmode code has
 * a handler, which is a new ModeUriHandler built for each dispatch. dispatchUri passes a request
 * code to handleCode, and dispatchSimple calls handleUri. Both return false when no handler
 * resolves. isKnownUri only checks that the authority is in the table, so a URI can be known yet
 * have no handler.
 */
package agreement;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import app.mode.ModeManager;
import app.mode.ModeUriHandler;

public class UriRouter {

    private static final int CODE_UNKNOWN = 0;

    private static final int CODE_APP = 1;
    private static final int CODE_SCHEDULE_REGISTER = 2;
    private static final int CODE_EVENT_REGISTER = 3;
    private static final int CODE_EVENT_DETAIL = 4;
    private static final int CODE_CONTENTS = 5;
    private static final int CODE_EVENT_LIST = 6;
    private static final int CODE_DIARY_REGISTER = 7;
    private static final int CODE_LANDING = 8;
    private static final int CODE_PUBLIC_WEB_PAGE = 9;
    private static final int CODE_SUPPORT = 10;
    private static final int CODE_QR_INVITATION = 11;
    private static final int CODE_PF_CAL_REGSTER_MULTIPLE = 12;
    private static final int CODE_SCHEDULE_REGSTER_MULTIPLE = 13;
    private static final int CODE_ADDMODE = 14;

    /** アプリ内で受け付けるAuthority */
    private static final String[] authorities = {
        "app",
        "scheduleRegister",
        "deliverEventRegister",
        "deliverEventDetail",
        "deliverContents",
        "deliverEventList",
        "diaryRegister",
        "premiumLandingPage",
        "publicWebPage",
        "support",
        "qrinvitation",
        "PFCalRegisterMultiple",
        "scheduleRegisterMultiple",
        "addmode",
    };

    /**
     * Entry i is the code for authorities[i], and both arrays hold 14 entries in the same order.
     * Adding an authority without its code at the same index makes authorityCode return the wrong
     * code or index past this array.
     */
    public static final int[] authorityCodes = {
        CODE_APP,
        CODE_SCHEDULE_REGISTER,
        CODE_EVENT_REGISTER,
        CODE_EVENT_DETAIL,
        CODE_CONTENTS,
        CODE_EVENT_LIST,
        CODE_DIARY_REGISTER,
        CODE_LANDING,
        CODE_PUBLIC_WEB_PAGE,
        CODE_SUPPORT,
        CODE_QR_INVITATION,
        CODE_PF_CAL_REGSTER_MULTIPLE,
        CODE_SCHEDULE_REGSTER_MULTIPLE,
        CODE_ADDMODE,
    };

    /**
     * The key is built from the simple class name, giving "UriRouter.EXTRA_SKIP_UPDATE_INFO".
     */
    public static final String skipUpdateInfoExtra = UriRouter.class.getSimpleName()+".EXTRA_SKIP_UPDATE_INFO";
    /**
     * dispatchUri calls handleCode with the caller's request code, and dispatchSimple calls
     * handleUri. Both pass their return value straight back.
     */
    public interface UriHandler {
        boolean handleCode(Uri uri, int code, Callback callback);
        boolean handleUri(Uri uri, Callback callback);
    }
    /**
     * Passed unchanged from the dispatch methods to the handler.
     */
    public interface Callback {
        void onFinished();
        void onHandled(UriHandler handler, Uri uri, int code, Object result);
        void onUnhandled(Uri uri);
    }

    /**
     * URIをリクエストコード付きで処理する。
     * @param context
     * @param uri
     * @param requestCode リクエストコード
     * @param callback
     * @return ハンドラーの処理結果。未定義の場合はfalseを返す。
     */
    public static boolean dispatchUri(Context context, Uri uri, int requestCode, Callback callback) {
        UriHandler handler = resolveHandler(context, uri);
        if(handler == null) return false;
        return handler.handleCode(uri, requestCode, callback);
    }

    /**
     * Matches the authority exactly, so case matters. A null URI, an empty authority or no match
     * gives CODE_UNKNOWN. For example, "addmode" is at index 13 and gives CODE_ADDMODE, 14.
     */
    private static int authorityCode(Uri uri) {
        if(uri == null) return CODE_UNKNOWN;
        String authority = uri.getAuthority();
        if(TextUtils.isEmpty(authority)) return CODE_UNKNOWN;
        for (int i = 0; i < authorities.length; ++i) {
            if(authority.equals(authorities[i])) {
                return authorityCodes[i];
            }
        }
        return CODE_UNKNOWN;
    }

    /**
     * URIを処理する。
     * @param context
     * @param uri
     * @param callback
     * @return ハンドラーの処理結果。未定義の場合はfalseを返す。
     */
    public static boolean dispatchSimple(Context context, Uri uri, Callback callback) {
        UriHandler handler = resolveHandler(context, uri);
        if(handler == null) return false;
        return handler.handleUri(uri, callback);
    }

    private static UriHandler resolveHandler(Context context, Uri uri) {
        int authorityCode = authorityCode(uri);
        // Only CODE_ADDMODE resolves to a handler. Every other code, listed or not, gives null, so
        // the dispatch methods return false.
        switch (authorityCode) {
            case CODE_ADDMODE:
                return new ModeUriHandler(context, ModeManager.getInstance(context));
        }
        return null;
    }

    /**
     * Any code other than CODE_UNKNOWN (0) counts as known.
     */
    private static boolean isKnownCode(int authorityCode) {
        switch (authorityCode) {
            case CODE_UNKNOWN:
                return false;
            default:
                return true;
        }
    }

    public static boolean isKnownUri(Uri uri) {
        return isKnownCode(authorityCode(uri));
    }

}
