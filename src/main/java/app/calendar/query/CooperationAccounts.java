/*
 * Reads and writes the account and cooperation-service rows behind the Quatefen provider, and
 * assembles an AccountInfo from one account row, its preferred service row and the JSON credential
 * stored on that row. Each lookup gets a DAO from DaoManager, queries through a TypedCursor and
 * closes the cursor in a finally block. Which row counts as "first" depends on the sort order
 * passed to each query, usually account, priority, _id. saveAuthorization is the only writer: it
 * gathers every insert and update in one DataGateway batch and applies it at the end. The
 * tokenCodec field is shared by the writer, which serialises an AuthToken into the credential
 * column, and by toAuthInfo, which parses it back.
 */
package app.calendar.query;

import android.content.Context;
import android.text.TextUtils;

import com.quatefen.open.AuthToken;
import com.quatefen.sdk_db.QuatefenContract;
import com.quatefen.sdk_db.auth.AccountDataDao;
import com.quatefen.sdk_db.dao.AccountDao;
import com.quatefen.sdk_db.dao.CooperationServiceDao;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import app.account.AccountInfo;
import app.account.BrandId;
import app.account.entity.AccountData;
import util.CollectionUtils;
import app.dao.DataGateway;
import app.dao.TypedCursor;
import app.dao.provider.DaoManager;
import app.db.args.SqlUtils;
import app.util.CompareUtils;
import app.util.ExifConfig;

import com.fasterxml.jackson.databind.JsonNode;
import json.JsonConverter;

public class CooperationAccounts {

    private static final JsonConverter tokenCodec = new JsonConverter();

    /**
     * Both lookups always run, and null is returned if either the account row or a service row of
     * the configured types is missing. Because authToken is decoded by toAuthInfo, a malformed
     * credential on the chosen row makes this method throw instead of returning null.
     */
    public static AccountInfo findAccountInfo(Context context, String accountName) {
        QuatefenContract.Account accountEntity = findAccount(context, accountName);
        QuatefenContract.CooperationService cooperationServiceEntity = findCooperationService(context, accountName);
        if (accountEntity == null || cooperationServiceEntity == null) {
            return null;
        } else {
            AccountInfo authorization = new AccountInfo();
            authorization.account = accountEntity.accountKey;
            authorization.syncable = accountEntity.visible;
            authorization.service = BrandId.valueOfSelf(cooperationServiceEntity.serviceName);
            authorization.authnId = cooperationServiceEntity.serviceUrl;
            authorization.authToken = toAuthInfo(cooperationServiceEntity);
            authorization.scope = cooperationServiceEntity.serviceData;
            return authorization;
        }
    }

    public static QuatefenContract.Account findAccount(Context context, String account) {
        AccountDao dao = (AccountDao)DaoManager.getDao(QuatefenContract.Account.class);
        // Only the first row is read, with ascending priority and then _id deciding among
        // duplicate account names.
        TypedCursor<QuatefenContract.Account> c = dao.queryTypedContext(context, dao.defaultUri(), "account=?", SqlUtils.toStringArgs(account), "priority,_id");
        try {
            if (c.moveToNext()) {
                return c.readEntity();
            }
        } finally {
            c.close();
        }
        return null;
    }

    public static List<BrandId> listServiceTypes(Context context, String account) {
        List<BrandId> list = new ArrayList<BrandId>();

        ArrayList<String> services = new ArrayList<String>();
        // services starts empty and is handed to inClause, then bound after account in
        // toStringArray, so the IN values follow the account argument just as the placeholders do
        // in the where string.
        String where = "account=? AND " + SqlUtils.inClause("type", ExifConfig.carrierIds, services);
        CooperationServiceDao dao = (CooperationServiceDao)DaoManager.getDao(QuatefenContract.CooperationService.class);
        TypedCursor<QuatefenContract.CooperationService> c = dao.queryTypedContext(context, dao.defaultUri(), where, SqlUtils.toStringArray(account, services), "account,priority,_id");
        try {
            // One entity is reused for every row through bindEntity, which is enough here because
            // only serviceName is read before the next row overwrites it.
            QuatefenContract.CooperationService entity = new QuatefenContract.CooperationService();
            while (c.moveToNext()) {
                c.bindEntity(entity);
                BrandId brandId = BrandId.valueOfSelf(entity.serviceName);
                // Duplicate brands are dropped but first-seen order is kept, so the list runs from
                // the highest-priority brand down. For rows QUATEFEN, X, QUATEFEN the result is
                // QUATEFEN, X.
                if (!list.contains(brandId)) {
                    list.add(brandId);
                }
            }
        } finally {
            c.close();
        }
        return list;
    }

    /**
     * Rows for the QUATEFEN brand are preferred over all others. Within each group the first row in
     * account, priority, _id order wins. Returns null when the account has no rows of the
     * configured types.
     */
    public static QuatefenContract.CooperationService findCooperationService(Context context, String account) {
        CooperationServiceDao dao = (CooperationServiceDao)DaoManager.getDao(QuatefenContract.CooperationService.class);
        List<QuatefenContract.CooperationService> quatefenAuthorizations = new ArrayList<QuatefenContract.CooperationService>();
        List<QuatefenContract.CooperationService> otherAuthorizations = new ArrayList<QuatefenContract.CooperationService>();

        ArrayList<String> services = new ArrayList<String>();
        String where = "account=? AND " + SqlUtils.inClause("type", ExifConfig.carrierIds, services);
        TypedCursor<QuatefenContract.CooperationService> c = dao.queryTypedContext(context, dao.defaultUri(), where, SqlUtils.toStringArray(account, services), "account,priority,_id");
        try {
            while (c.moveToNext()) {
                QuatefenContract.CooperationService authorizationEntity = c.readEntity();
                // A name that valueOfSelf cannot map fails this equals check and lands in the
                // other group, so it can still be returned when no QUATEFEN row exists.
                if (BrandId.QUATEFEN.equals(BrandId.valueOfSelf(authorizationEntity.serviceName))) {
                    quatefenAuthorizations.add(authorizationEntity);
                } else {
                    otherAuthorizations.add(authorizationEntity);
                }
            }
        } finally {
            c.close();
        }

        if (!quatefenAuthorizations.isEmpty()) {
            return quatefenAuthorizations.get(0);
        } else if (!otherAuthorizations.isEmpty()) {
            return otherAuthorizations.get(0);
        } else {
            return null;
        }
    }

    public static QuatefenContract.CooperationService findServiceByType(Context context, BrandId service, String authnId) {
        CooperationServiceDao dao = (CooperationServiceDao)DaoManager.getDao(QuatefenContract.CooperationService.class);
        String where = "type=? AND authn_id=?";

        // service must be non-null because value() is called on it. If several rows share this
        // type and authn_id, the one earliest by account, priority, _id is returned.
        TypedCursor<QuatefenContract.CooperationService> c = dao.queryTypedContext(context, dao.defaultUri(), where, SqlUtils.toStringArgs(service.value(), authnId), "account,priority,_id");
        try {
            if (c.moveToNext()) {
                return c.readEntity();
            }
        } finally {
            c.close();
        }
        return null;
    }

    public static AccountInfo loadDefaultAccountInfo(Context context) {
        String accountName = findAccountName(context);
        // A null or empty default name returns null without querying any service rows.
        if (!TextUtils.isEmpty(accountName)) {
            return findAccountInfo(context, accountName);
        }
        return null;
    }

    public static String findAccountName(Context context) {
        AccountDataDao dao = (AccountDataDao)DaoManager.getDao(AccountData.class);
        TypedCursor<AccountData> c = null;
        try {
            // The sort keys name both the accounts and cooperation_services tables, so the first
            // row is the lowest-priority-number account, then its lowest-priority-number service.
            // Its account becomes the default.
            c = dao.queryTypedContext(context, dao.defaultUri(), null, null,
                    "accounts.priority,accounts._id,cooperation_services.account,cooperation_services.priority,cooperation_services._id");
            // The cursor is null-checked here, unlike in the other lookups, and the finally block
            // below copes with it never being assigned.
            if (c != null && c.moveToNext()) {
                return c.readEntity().account;
            }
        } finally {
            if (c != null && !c.isClosed()) {
                c.close();
            }
        }
        return null;
    }

    /**
     * Takes the first QUATEFEN row in account, priority, _id order, then looks up the account named
     * by its serviceKey. Returns null if either is missing.
     */
    public static AccountInfo findQuatefenAccountInfo(Context context) {
        String where;
        String[] args;

        where = "type=?";
        // No account filter is applied, so QUATEFEN rows from every account compete and the
        // ordering alone picks one.
        args = SqlUtils.toStringArgs(BrandId.QUATEFEN.value());

        CooperationServiceDao dao = (CooperationServiceDao)DaoManager.getDao(QuatefenContract.CooperationService.class);
        TypedCursor<QuatefenContract.CooperationService> c = dao.queryTypedContext(context, dao.defaultUri(), where, args, "account,priority,_id");
        QuatefenContract.CooperationService quatefenAuthorization = null;
        try {
            if (c.moveToNext()) {
                quatefenAuthorization = c.readEntity();
            }
        } finally {
            c.close();
        }
        if (quatefenAuthorization == null) {
            return null;
        }
        // serviceKey holds the account name, as saveAuthorization writes auth.account into it.
        QuatefenContract.Account account = findAccount(context, quatefenAuthorization.serviceKey);
        if (account == null) {
            return null;
        }
        AccountInfo authorization = new AccountInfo();
        authorization.account = account.accountKey;
        authorization.syncable = account.visible;
        authorization.service = BrandId.valueOfSelf(quatefenAuthorization.serviceName);
        authorization.authnId = quatefenAuthorization.serviceUrl;
        authorization.authToken = toAuthInfo(quatefenAuthorization);
        authorization.scope = quatefenAuthorization.serviceData;
        return authorization;
    }

    // Moves the priority into the next block of 16 and adds the service's own credential priority.
    private static int computeServicePriority(BrandId service, int originPriority) {
        // Integer division already truncates, so floor changes nothing. With originPriority 5 and
        // credentialPriority 3 the result is (0+1)*16+3 = 19, and with 19 it is (1+1)*16+3 = 35.
        return (((int)Math.floor(originPriority / 16)) + 1) * 16 + service.credentialPriority();
    }

    /**
     * All reads run before any write is queued, so they see the stored state from before this
     * call. Nothing is written until applyBatch at the end.
     */
    public static void saveAuthorization(Context context, AuthToken auth) {
        DataGateway batchBuilder = DaoManager.newBatchBuilder();
        BrandId serviceEnum = BrandId.valueOfSelf(auth.service);

        // A service name that valueOfSelf cannot map is treated as not syncable.
        boolean syncable = serviceEnum != null && serviceEnum.syncable();
        // A smaller number means a higher priority: the update branch below fires only when the
        // stored value is larger. The value is kept in accountColor and written to the priority
        // column.
        int priority = accountPriorityOf(serviceEnum);
        AccountDao accountDao = (AccountDao) DaoManager.getDao(QuatefenContract.Account.class);
        String accountWhere = "account=?";
        String[] accountWhereArgs = SqlUtils.toStringArgs(auth.account);
        QuatefenContract.Account accountEntity = accountDao.findFirst(context, accountWhere, accountWhereArgs, null);
        if (accountEntity == null) {
            // 無いので新規生成
            accountEntity = new QuatefenContract.Account();
            accountEntity.accountKey = auth.account;
            accountEntity.visible = syncable;
            accountEntity.accountColor = priority;
            batchBuilder.insertModel(accountEntity);
        } else if (accountEntity.accountColor != null && accountEntity.accountColor > priority) {
            // このserviceの方が優先度高いので更新
            QuatefenContract.Account updateEntity = new QuatefenContract.Account();
            // Only priority and, for a syncable service, syncable are written. A non-syncable
            // service never hides an account, and a row whose accountColor is null or already at
            // most priority is left untouched.
            Set<String> updColumns = new HashSet<>();
            updateEntity.accountColor = priority;
            updColumns.add("priority");
            if (syncable) {
                updateEntity.visible = true;
                updColumns.add("syncable");
            }
            batchBuilder.updateFieldsById(updateEntity, updColumns, accountEntity.rowId);
        }

        boolean tokenUpdated = false;
        CooperationServiceDao cooperationServiceDao = (CooperationServiceDao) DaoManager.getDao(QuatefenContract.CooperationService.class);
        String cooperationServicesWhere = "type=? AND authn_id=?";
        String[] cooperationServicesWhereArgs = SqlUtils.toStringArgs(auth.service, auth.authnId);
        List<QuatefenContract.CooperationService> entities = cooperationServiceDao.queryTypedContext(context, cooperationServiceDao.defaultUri(),
                cooperationServicesWhere, cooperationServicesWhereArgs, null).readAll(true);
        // A null result is replaced by an empty list, so the loops below and the insert path still
        // run.
        if (entities == null) {
            entities = new ArrayList<>();
        }
        for (QuatefenContract.CooperationService entity : entities) {
            // The query already filtered on type and authn_id, so in practice this checks that
            // serviceKey matches the account. Null and empty strings count as equal. Only the
            // first match is updated, because the loop breaks.
            if (CompareUtils.equalsOrBothEmpty(auth.account, entity.serviceKey) && CompareUtils.equalsOrBothEmpty(auth.service, entity.serviceName) && CompareUtils.equalsOrBothEmpty(auth.authnId, entity.serviceUrl)) {
                // 既存のAccessTokenを更新
                QuatefenContract.CooperationService cooperationServiceEntity = new QuatefenContract.CooperationService();
                // Only the credential column is rewritten for an existing row. Its priority and
                // scope keep their stored values even if auth.scope differs.
                cooperationServiceEntity.accountName = tokenCodec.toJson(auth);
                batchBuilder.updateFieldsById(cooperationServiceEntity, CollectionUtils.toSet(new String[]{"credential"}), entity.rowId);
                tokenUpdated = true;
                break;
            }
        }
        if (!tokenUpdated) {
            // 現状のPriorityは全て切り下げる
            for (QuatefenContract.CooperationService entity : entities) {
                QuatefenContract.CooperationService tmpCooperationServiceEntity = new QuatefenContract.CooperationService();
                // For a stored priority of 3 with credentialPriority 3, the row moves to 19. Each
                // later demotion moves it up another block of 16, for example to 35.
                tmpCooperationServiceEntity.serviceType = computeServicePriority(BrandId.valueOfSelf(entity.serviceName), entity.serviceType);
                batchBuilder.updateFieldsById(tmpCooperationServiceEntity, CollectionUtils.toSet(new String[]{"priority"}), entity.rowId);
            }

            // 新規AccessToken
            QuatefenContract.CooperationService newCooperationServiceEntity = new QuatefenContract.CooperationService();
            newCooperationServiceEntity.serviceKey = auth.account;
            newCooperationServiceEntity.serviceName = auth.service;
            newCooperationServiceEntity.serviceUrl = auth.authnId;
            // For any stored priority above -16, a demoted value is at least 16 above its brand's
            // credentialPriority. For rows of the same brand, that puts the new row ahead in
            // priority order.
            newCooperationServiceEntity.serviceType = credentialPriorityOf(BrandId.valueOfSelf(auth.service));
            newCooperationServiceEntity.accountName = tokenCodec.toJson(auth);
            newCooperationServiceEntity.serviceData = auth.scope;
            batchBuilder.insertModel(newCooperationServiceEntity);
        }
        // The account change and the credential changes go to the content resolver together as one
        // batch under QuatefenContract.authority.
        batchBuilder.applyBatch(context.getContentResolver(), QuatefenContract.authority);
    }

    /**
     * account, service and authnId come from the row's columns, while the token fields come from
     * the JSON in accountName. Each of the five JSON keys must be present, since Jackson's get
     * returns null for a missing key. A parse failure surfaces as an unchecked RuntimeException
     * wrapping the IOException.
     */
    public static AuthToken toAuthInfo(QuatefenContract.CooperationService entity) {
        AuthToken authInfo = new AuthToken();
        try {
            JsonNode node = tokenCodec.readTree(entity.accountName);
            authInfo.account = entity.serviceKey;
            authInfo.service = entity.serviceName;
            authInfo.authnId = entity.serviceUrl;
            authInfo.accessToken = node.get("access_token").asText();
            authInfo.tokenType = node.get("token_type").asText();
            authInfo.expiresIn = node.get("expires_in").asText();
            authInfo.refreshToken = node.get("refresh_token").asText();
            authInfo.scope = node.get("scope").asText();
            return authInfo;
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    private static int accountPriorityOf(BrandId brandEnum) {
        // brandEnum must be non-null. saveAuthorization passes the result of valueOfSelf here
        // without a check.
        return brandEnum.accountPriority();
    }

    private static int credentialPriorityOf(BrandId brandEnum) {
        // Called with the brand of the incoming token, so the new credential row starts at its
        // brand's base priority.
        return brandEnum.credentialPriority();
    }
}
