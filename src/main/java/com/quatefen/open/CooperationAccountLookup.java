/*
 * Answers whether linked accounts exist, and lists them, by querying the accounts table for rows
 * that have at least one cooperation_services row of an allowed type. All three methods use the
 * same correlated EXISTS subquery. They differ only in which type values fill its IN clause, and
 * in whether they stop at the first row or collect every account key. With a null context every
 * method returns false or an empty list without querying.
 */
package com.quatefen.open;

import android.content.Context;
import android.database.Cursor;

import app.dao.TypedCursor;
import app.dao.provider.DaoManager;
import app.db.args.SqlUtils;
import com.quatefen.sdk_db.QuatefenContract;
import com.quatefen.sdk_db.dao.AccountDao;
import app.util.ExifConfig;
import app.account.BrandId;
import app.account.StringListSource;

import java.util.ArrayList;
import java.util.List;

/**
 * 連携アカウント検索用ストア
 *
 */
public class CooperationAccountLookup implements StringListSource {

    /** アプリケーションコンテキスト */
    private final Context appContext;

    /**
     * コンストラクタ
     *
     * @param context アプリケーションコンテキスト
     */
    public CooperationAccountLookup(Context context) {
        // Keeps the application context, not the one passed in. A null context stays null, which
        // turns every method into a no-query default.
        this.appContext = context == null ? null : context.getApplicationContext();
    }

    @Override
    public boolean hasAccountForService(BrandId serviceId) {
        if(this.appContext != null) {
            Cursor cursor = null;
            try {
                ArrayList<String> binds = new ArrayList<>();
                // The correlated subquery keeps an account only if some cooperation_services row
                // with the same account has this service's type. inClause adds the bound value to
                // binds and returns the placeholder text.
                String selection = " EXISTS (SELECT * FROM cooperation_services WHERE accounts.account=cooperation_services.account AND " + SqlUtils.inClause("cooperation_services.type", new String[]{serviceId.value()}, binds) + ")";
                AccountDao dao = (AccountDao) DaoManager.getDao(QuatefenContract.Account.class);
                // Only whether a first row exists matters, so the sort order does not change the
                // result.
                if((cursor = dao.queryUri(this.appContext, dao.defaultUri(), selection, SqlUtils.toStringArray(binds), "priority,_id")) != null && cursor.moveToNext()) {
                    return true;
                }
            } finally {
                if(cursor != null) {
                    cursor.close();
                }
            }
        }
        return false;
    }

    @Override
    public boolean hasAnyAccount() {
        if(this.appContext != null) {
            Cursor cursor = null;
            try {
                ArrayList<String> binds = new ArrayList<>();
                // Same test as hasAccountForService, except that any type listed in
                // ExifConfig.carrierIds qualifies.
                String selection = " EXISTS (SELECT * FROM cooperation_services WHERE accounts.account=cooperation_services.account AND " + SqlUtils.inClause("cooperation_services.type", ExifConfig.carrierIds, binds) + ")";
                AccountDao dao = (AccountDao) DaoManager.getDao(QuatefenContract.Account.class);
                if((cursor = dao.queryUri(this.appContext, dao.defaultUri(), selection, SqlUtils.toStringArray(binds), "priority,_id")) != null && cursor.moveToNext()) {
                    return true;
                }
            } finally {
                if(cursor != null) {
                    cursor.close();
                }
            }
        }
        return false;
    }

    @Override
    public List<String> listAccountNames() {
        List<String> list = new ArrayList<String>();
        if(this.appContext != null) {
            TypedCursor<QuatefenContract.Account> cursor = null;
            try {
                ArrayList<String> binds = new ArrayList<>();
                String selection = " EXISTS (SELECT * FROM cooperation_services WHERE accounts.account=cooperation_services.account AND " + SqlUtils.inClause("cooperation_services.type", ExifConfig.carrierIds, binds) + ")";
                AccountDao dao = (AccountDao) DaoManager.getDao(QuatefenContract.Account.class);
                // Sorted by priority then _id, so the names come back in that order. An account
                // appears once even with several matching services, because EXISTS does not
                // multiply rows.
                cursor = dao.queryTypedContext(this.appContext, dao.defaultUri(), selection, SqlUtils.toStringArray(binds), "priority,_id");
                // One entity is reused for every row. Only its accountKey is copied out on each
                // pass.
                QuatefenContract.Account account = new QuatefenContract.Account();
                while(cursor != null && cursor.moveToNext()) {
                    cursor.bindEntity(account);
                    list.add(account.accountKey);
                }
            } finally {
                if(cursor != null) {
                    cursor.close();
                }
            }
        }
        // Never null: the list is empty when the context is null, the cursor is null or no account
        // matches.
        return list;
    }
}
