package app.files;

import android.content.Context;

import java.io.IOException;
import java.util.List;

import app.account.AccountInfo;
import app.account.AccountStore;
import app.account.BrandId;
import app.account.CalendarInfo;


/**
 * トークン認証用コンテキスト
 */
public class TokenStoreContext extends AppContextWrapper {
    private AccountStore tokenStore;

    public TokenStoreContext(final Context context, final AccountStore tokenStore) {
        // Keeps the application context, so holding this object does not retain an Activity.
        super(context.getApplicationContext());
        this.tokenStore = tokenStore;
    }

    /**
     * 利用するトークンを取得
     */
    public CalendarInfo currentToken() {
        // Returns the first token of the non-refreshed list, or null when the list is empty.
        List<CalendarInfo> tokens = tokenStore.listSyncableServices(false);
        for(CalendarInfo token : tokens) {
            return token;
        }
        return null;
    }
    /**
     * 利用するトークンを取得
     */
    public AccountInfo getTokenRecord(final String tokenKey) {
        // トークンを取得
        return tokenStore.loadAccountInfo(tokenKey);
    }
    /**
     * トークン検索
     * @param brandId
     * @param calendarId
     */
    public CalendarInfo findToken(final BrandId brandId, final String calendarId) {
        // トークンを取得
        return tokenStore.findService(brandId, calendarId);
    }
    /**
     * トークン一覧を取得
     */
    public List<CalendarInfo> listTokens(final boolean refresh) {
        return tokenStore.listSyncableServices(refresh);
    }

    /**
     * トークンを更新
     * @param tokenKey
     * @param brandId
     * @param calendarId
     * @param token
     */
    public void updateToken(final String tokenKey, final BrandId brandId, final String calendarId, final CalendarInfo token) throws IOException {
        // Forwards the key, brand and calendar ID unchanged; any IOException from the store reaches the
        // caller.
        tokenStore.saveRefreshedCredential(tokenKey, brandId, calendarId, token);
    }
}
