/*
 * Stores and reads account credentials using the local accounts and cooperation_services tables.
 * It finds services for accounts, picks one representative service per account, refreshes tokens
 * through an HTTP auth client, and writes the refreshed credential back as JSON.
 * loadAccountServices is the shared step behind both listing methods, and it orders each account's
 * services so that QUATEFEN-type ones come first. findServiceByAccount reuses
 * listSyncableServices, so it sees only syncable accounts.
 */
package com.quatefen.open;

import android.content.ContentValues;
import android.content.Context;
import android.util.Log;

import app.calendar.query.CooperationAccounts;
import app.dao.TypedCursor;
import app.dao.provider.DaoManager;
import app.db.args.SqlUtils;
import com.quatefen.open.db.InternalContract;
import com.quatefen.open.db.dao.QuatefenStorageResourceDao;
import com.quatefen.sdk_db.QuatefenContract;
import com.quatefen.sdk_db.dao.AccountDao;
import com.quatefen.sdk_db.dao.CooperationServiceDao;
import app.util.BuildConfigReader;
import app.util.ExifConfig;
import app.account.AccountInfo;
import app.account.AccountStore;
import app.account.BrandId;
import app.account.CalendarInfo;

import java.util.ArrayList;
import java.util.List;
import java.io.IOException;
import com.google.api.client.http.HttpTransport;
import json.JsonConverter;

public class CooperationCredentialStore implements AccountStore {

    private static final String TAG = "j0";

    /** アプリケーションコンテキスト */
    private final Context appContext;
    /** Dao */
    private final AccountDao accountDao;
    /** Dao */
    private final CooperationServiceDao cooperationServiceDao;
    /** AuthApiクライアント */
    private final HttpTransport authClient;
    /** 資格情報の文字列変換 */
    private final JsonConverter credentialEncryptor;

    /**
     * 新しいインスタンスを生成します。
     *
     * @param context アプリケーションコンテキスト
     */
    @SuppressWarnings("unchecked")
    public CooperationCredentialStore(Context context, HttpTransport authClient, JsonConverter credentialEncryptor) {
        // A null context fails here with NullPointerException. Only the application context is
        // kept.
        this.appContext = context.getApplicationContext();
        this.accountDao = (AccountDao) DaoManager.getDao(QuatefenContract.Account.class);
        this.cooperationServiceDao = (CooperationServiceDao)DaoManager.getDao(QuatefenContract.CooperationService.class);
        this.authClient = authClient;
        this.credentialEncryptor = credentialEncryptor;
    }

    /**
     * アカウントに紐づく連携サービス一覧を取得します。
     *
     * @param accountId アカウント
     * @return 連携サービス一覧
     */
    private List<CalendarInfo> loadAccountServices(String accountId) {
        // Two lists put QUATEFEN-type services first, and each group keeps the query order.
        List<CalendarInfo> quatefenServices = new ArrayList<>();
        List<CalendarInfo> otherServices = new ArrayList<>();

        ArrayList<String> binds = new ArrayList<>();
        // toStringArray puts accountId ahead of the IN-clause values, which matches the placeholder
        // order with "account=?" first.
        String selection = "account=? AND " + SqlUtils.inClause("type", ExifConfig.carrierIds, binds);
        TypedCursor<QuatefenContract.CooperationService> cursor = cooperationServiceDao.queryTypedContext(
                appContext, cooperationServiceDao.defaultUri(), selection, SqlUtils.toStringArray(accountId, binds), "account,priority,_id");
        try {
            QuatefenContract.CooperationService cooperationService = new QuatefenContract.CooperationService();
            while(cursor.moveToNext()) {
                cursor.bindEntity(cooperationService);
                CalendarInfo calendarInfo = CooperationAccounts.toAuthInfo(cooperationService);
                // Set from the argument, so every entry carries the account it was loaded for.
                calendarInfo.account = accountId;
                // valueOfSelf maps the service string back to a BrandId. Calling equals on the
                // constant keeps a null result from throwing.
                if(BrandId.QUATEFEN.equals(BrandId.valueOfSelf(calendarInfo.service))) {
                    quatefenServices.add(calendarInfo);
                } else {
                    otherServices.add(calendarInfo);
                }
            }
        } finally {
            cursor.close();
        }
        // For example, rows [A(other), B(QUATEFEN), C(other)] come out as [B, A, C].
        List<CalendarInfo> services = new ArrayList<>();
        services.addAll(quatefenServices);
        services.addAll(otherServices);
        return services;
    }

    /**
     * 指定したサービスの資格情報を更新します。
     *
     * @param accountId アカウント
     * @param serviceId サービス
     * @param authnId サービス識別子
     * @param credential 資格情報
     * @return 更新結果
     */
    private int updateCredential(String accountId, BrandId serviceId, String authnId, String credential) {
        // Only the credential column is written. The selection must match account, type and
        // authn_id together.
        ContentValues values = new ContentValues();
        values.put("credential", credential);
        // Returns the number of rows updated. saveRefreshedCredential treats any count other than
        // 1 as a failed save.
        return this.cooperationServiceDao.updateValues(this.appContext,
                values,
                "account=? AND type=? AND authn_id=?",
                SqlUtils.toStringArgs(accountId, serviceId.value(), authnId)
        );
    }

    @Override
    public boolean saveRefreshedCredential(String accountId, BrandId serviceId, String authnId, CalendarInfo credential) throws IOException {
        // Only AuthToken credentials can be refreshed. Any other CalendarInfo, including null,
        // throws IllegalStateException.
        if(!(credential instanceof AuthToken)) {
            throw new IllegalStateException("Unsupported credential type");
        }
        AuthToken token = (AuthToken)credential;
        AuthApiClient authApiClient = new AuthApiClient(this.authClient);
        // When the refresh fails, the method returns here and nothing is written to the database.
        if(!authApiClient.refreshToken(token)) {
            // tokenの更新に失敗したらfalse
            return false;
        }

        // tokenの更新に成功したら結果を保存
        int updated = updateCredential(accountId, serviceId, authnId, this.credentialEncryptor.toJson(token));
        // A save that updates zero rows or several rows is only logged, and only in debug builds.
        // The method still returns true because the refresh itself succeeded.
        if(updated != 1) {
            if (BuildConfigReader.debug) {
                Log.d(TAG, String.format("Failed to save the refreshed credential. " +
                        "service=%s, authnId=%s, account=%s",
                        serviceId.value(), authnId, token.account));
            }
        }
        return true;
    }

    @Override
    public CalendarInfo findServiceByAccount(String accountId) {
        // Scans the representative service of each syncable account and returns the first one
        // whose account equals accountId, or null if none does.
        for(CalendarInfo calendarInfo : listSyncableServices(false)) {
            if(calendarInfo.account.equals(accountId)) {
                return calendarInfo;
            }
        }
        return null;
    }

    @Override
    public CalendarInfo findService(BrandId serviceId, String authnId) {
        QuatefenContract.CooperationService cooperationService = CooperationAccounts.findServiceByType(appContext, serviceId, authnId);
        if(cooperationService == null) return null;
        // Converts the row found by type and authn id. Returns null when no row matches.
        return CooperationAccounts.toAuthInfo(cooperationService);
    }

    @Override
    public List<CalendarInfo> listSyncableServices(boolean hasCredentialOnly) {
        List<CalendarInfo> cals = new ArrayList<>();

        // Selects accounts whose syncable column matches the bound value true, sorted by priority
        // then _id, so the result keeps that account order.
        TypedCursor<QuatefenContract.Account> accountCursor = this.accountDao.queryTypedContext(
                appContext, this.accountDao.defaultUri(), "syncable=?", SqlUtils.toStringArgs(true), "priority,_id");
        try {
            // 同期可能なアカウントを列挙
            QuatefenContract.Account accountEntity = new QuatefenContract.Account();
            while(accountCursor.moveToNext()) {
                accountCursor.bindEntity(accountEntity);
                // 先頭のサービス情報を追加する
                List<CalendarInfo> calendarInfoList = loadAccountServices(accountEntity.accountKey);
                // Accounts with no service of a carrierIds type are skipped. Each account adds at
                // most one entry, a QUATEFEN-type one when it has one.
                if(!calendarInfoList.isEmpty()) {
                    // Takes the head of the list, which is a QUATEFEN-type service whenever the
                    // account has one.
                    CalendarInfo first = calendarInfoList.get(0);
                    cals.add(first);
                }
            }
        } finally {
            accountCursor.close();
        }
        return cals;
    }

    @Override
    public List<CalendarInfo> listAllServices() {
        List<CalendarInfo> cals = new ArrayList<>();

        // No selection, so every account is read, syncable or not, in priority then _id order.
        TypedCursor<QuatefenContract.Account> accountCursor = this.accountDao.queryTypedContext(
                appContext, this.accountDao.defaultUri(), null, null, "priority,_id");
        try {
            // 全てのアカウントを列挙
            QuatefenContract.Account accountEntity = new QuatefenContract.Account();
            while(accountCursor.moveToNext()) {
                accountCursor.bindEntity(accountEntity);
                // 先頭のサービス情報を追加する
                List<CalendarInfo> calendarInfoList = loadAccountServices(accountEntity.accountKey);
                // Same rule as listSyncableServices: at most one entry per account, and an account
                // with no service of a carrierIds type adds nothing.
                if(!calendarInfoList.isEmpty()) {
                    CalendarInfo first = calendarInfoList.get(0);
                    cals.add(first);
                }
            }
        } finally {
            accountCursor.close();
        }
        return cals;
    }

    @Override
    public String findAccountByUrl(String url) {
        TypedCursor<InternalContract.QuatefenStorageResource> cursor = null;
        try {
            QuatefenStorageResourceDao dao = (QuatefenStorageResourceDao)DaoManager.getDao(InternalContract.QuatefenStorageResource.class);
            // Sorted by account, so when several rows share the URL, the row with the first
            // account value is read.
            cursor = dao.queryTypedContext(appContext, dao.defaultUri(), "url=?", SqlUtils.toStringArgs(url), "account");
            if(cursor != null && cursor.moveToNext()) {
                return cursor.readEntity().mimeType;
            }
        } finally {
            if(cursor != null) {
                cursor.close();
            }
        }
        // Returns null when no row matches the URL or the query returns no cursor.
        return null;
    }

    @Override
    public AccountInfo loadAccountInfo(String accountId) {
        // Delegates the whole lookup to CooperationAccounts using the application context.
        return CooperationAccounts.findAccountInfo(appContext, accountId);
    }

}
