/*
 * Tracks whether the app holds the premium entitlement and reacts to billing changes as a
 * BillingListener singleton. The state lives in one PremiumInfo object, read lazily from
 * preferences and then cached: a purchased flag plus a list of accounts the server reported as
 * premium. That object changes only through an Editor, which holds its lock from edit until
 * commit. onGrant, onRevoke and onExpire update this state and the product cache, while
 * checkAccounts asks the billing server about each stored account and adds or removes account
 * entries. Losing premium revokes all products through BillingDispatcher, and isPremium is true
 * for the purchased flag or any recorded account.
 */
package billing;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import app.calendar.query.PurchaseProductSync;
import app.dao.TypedCursor;
import app.dao.provider.DaoManager;
import app.event.model.EventItemInfo;
import app.files.TokenAuthHttp;
import app.files.TokenStoreContext;
import app.prefs.GeneralPreferences;

import api.client.BillingClient;

import app.util.AppUtils;
import app.util.BuildConfigReader;
import app.util.CompareUtils;
import app.util.PrefUtils;

import com.quatefen.open.CooperationCredentialStore;
import com.quatefen.open.billing.ProductDto;
import com.quatefen.open.billing.ProvisionalProductBillingManager;
import com.quatefen.open.billing.ProvisionalProductDto;
import com.quatefen.sdk_db.auth.AccountDataDao;

import types.Platform;

import types2.ProductType;
import types2.PurchaseType;

import app.account.entity.AccountData;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import com.google.api.client.http.HttpTransport;

import json.JsonConverter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import http.HttpTransportFactory;

public class PremiumManager implements BillingListener {
    private static final String logTag = "f";

    /**
     * Holder idiom: the singleton is created on the first getInstance call, thread-safely through
     * class initialization.
     */
    private static class InstanceHolder {
        private static final PremiumManager instance = new PremiumManager();
    }

    /**
     * This is persisted as one object under the pref key "com.quatefen.open.premium_info".
     */
    private static class PremiumInfo {
        /**
         * Jackson needs the no-argument constructor to rebuild entries when reading them back.
         */
        public static class PurchasedAccount {
            @JsonProperty("account")
            public String account;

            @JsonProperty("type")
            public String type;

            @JsonProperty("authn_id")
            public String authnId;

            public PurchasedAccount(String account, String type, String authnId) {
                this.account = account;
                this.type = type;
                this.authnId = authnId;
            }

            public PurchasedAccount() {
                super();
            }
        }

        /**
         * Copy-on-edit session: changes go to a private copy of the flag and account list and
         * reach the shared PremiumInfo only in commit, and only if markChanged was called. The
         * creator must call commit once, on the thread that called edit, because commit releases
         * the ReentrantLock that edit took, and only the owning thread may unlock it.
         */
        public static class Editor {
            private final PremiumInfo info;
            /**
             * Set by markChanged; commit writes back only when this is true.
             */
            private boolean committed = false;
            /**
             * Records that commit already released the lock, so finalize does not unlock a second
             * time.
             */
            private boolean unlocked = false;
            public boolean purchased;
            private final List<PurchasedAccount> accounts;

            Editor(PremiumInfo info) {
                this.info = info;
                this.purchased = info.isPurchased();
                this.accounts = new ArrayList<PurchasedAccount>();
                this.accounts.addAll(info.getAccountList());
            }

            /**
             * Adds only when no entry has the same account, type and authnId, so addAccount does
             * not add duplicates. Returns whether an entry was added.
             */
            public boolean addAccount(String account, String type, String authnId) {
                PurchasedAccount found = findAccount(account, type, authnId);
                if (found == null) {
                    accounts.add(new PurchasedAccount(account, type, authnId));
                    return true;
                }
                return false;
            }

            public PurchasedAccount findAccount(String account, String type, String authnId) {
                for (PurchasedAccount entry : accounts) {
                    // Matches only when account, type and authnId are all equal; stored fields
                    // must be non-null, since equals is called on them.
                    if (entry.account.equals(account) && entry.type.equals(type) && entry.authnId.equals(authnId)) {
                        return entry;
                    }
                }
                return null;
            }

            /**
             * Removes the first entry matching all three fields and returns false when none
             * matches, leaving the list unchanged.
             */
            public boolean removeAccount(String account, String type, String authnId) {
                PurchasedAccount found = findAccount(account, type, authnId);
                if (found != null) {
                    return accounts.remove(found);
                }
                return false;
            }

            @Override
            protected void finalize() throws Throwable {
                super.finalize();
                if (!unlocked) {
                    info.lock.unlock();
                }
            }

            /**
             * Copies the edited flag and accounts into the shared object and saves it to
             * preferences only after markChanged. The lock is released either way, so a session
             * with no changes is simply closed.
             */
            public void commit(Context context) {
                if (committed) {
                    info.purchased = this.purchased;
                    info.accounts.clear();
                    info.accounts.addAll(this.accounts);
                    PrefUtils.putObjectPref(context, "com.quatefen.open.premium_info", info);
                }
                unlocked = true;
                info.lock.unlock();
            }

            public void markChanged() {
                committed = true;
            }
        }

        /**
         * Excluded from JSON, so each instance, including one read back from preferences, gets its
         * own fresh lock.
         */
        @JsonIgnore
        private final Lock lock = new ReentrantLock();

        @JsonProperty("is_purchased")
        private boolean purchased = false;

        @JsonProperty("accounts")
        private List<PurchasedAccount> accounts = new ArrayList<>();

        @JsonIgnore
        public Editor edit() {
            // Blocks until any other thread's Editor has committed. The lock is reentrant, so one
            // thread may nest edits but must commit each of them.
            lock.lock();
            return new Editor(this);
        }

        @JsonIgnore
        public List<PurchasedAccount> getAccountsFor(String account) {
            List<PurchasedAccount> filtered = new ArrayList<>();
            for (PurchasedAccount entry : accounts) {
                if (entry.account.equals(account)) {
                    filtered.add(entry);
                }
            }
            return filtered;
        }

        @JsonIgnore
        public int getAccountCount() {
            return this.accounts.size();
        }

        /**
         * Returns the live list, not a copy; the Editor copies it before changing anything.
         */
        public List<PurchasedAccount> getAccountList() {
            return this.accounts;
        }

        @JsonIgnore
        public boolean isPurchased() {
            return this.purchased;
        }
    }

    /**
     * オープンプレミアム購入状態
     */
    private PremiumInfo premiumInfo = null;

    /**
     * ロック用オブジェクト
     */
    private static final Object lock = new Object();

    /**
     * 現在のアプリ内購入のステータスを取得する
     */
    private boolean queryPremiumState(Context context, AccountData accountData, boolean[] retBoolean) {
        // Returns whether the server query completed, with the premium answer in retBoolean[0]. A
        // null account counts as a completed query that answers false.
        if (accountData == null) {
            retBoolean[0] = false;
            return true;
        }
        try {
            // Each query builds its own transport, credential store, token context and billing
            // client.
            HttpTransport httpTransport = HttpTransportFactory.create();
            try {
                CooperationCredentialStore credentialStore = new CooperationCredentialStore(context, httpTransport, new JsonConverter());
                TokenStoreContext storeContext = new TokenStoreContext(context, credentialStore);
                TokenAuthHttp tokenAuthHttp = new TokenAuthHttp(storeContext, accountData.account);
                BillingClient billingClient = new BillingClient(storeContext, tokenAuthHttp);
                return billingClient.checkPremiumStatus(retBoolean);

            } finally {
                // コネクションの解放
                httpTransport.shutdown();
            }

        } catch (Exception e) {
            // Any failure, including building the transport, is logged only in debug builds and
            // reported as false, so callers leave the stored state untouched.
            if (BuildConfigReader.debug)
                Log.e(logTag, "failed to restore the open premium state", e);
        }
        return false;
    }

    /**
     * サービス状態の同期
     */
    private Set<String> syncProducts(Context context) {
        // Run when an account loses premium. First, each purchased content product is passed to
        // syncOtherProducts, which revokes everything if that product is the only one purchased.
        // Then every premium product is revoked with force, and every provisional product is
        // removed. Failures do not stop the loops; their product ids are returned.
        Set<String> failedProducts = new HashSet<>();

        // 残課金チェック
        List<ProductDto> serviceInfos = BillingDispatcher.getInstance().loadPurchasedProducts(context);
        for (ProductDto serviceInfo : serviceInfos) {
            failedProducts.addAll(syncOtherProducts(context, serviceInfo.productId));
        }

        // 全解約
        serviceInfos = BillingDispatcher.getInstance().loadProducts(context);
        for (ProductDto serviceInfo : serviceInfos) {
            try {
                // Goes through BillingDispatcher, so a registered listener that accepts the
                // product gets onRevoke; force is passed, but revokes are delivered either way.
                BillingDispatcher.getInstance().revoke(context, serviceInfo.productId, serviceInfo, true);
            } catch (BillingException e) {
                failedProducts.add(e.getProductId());
            }
        }

        List<ProvisionalProductDto> provisionalProducts = ProvisionalProductBillingManager.getInstance().loadProvisionalProducts(context);
        for (ProvisionalProductDto provisionalProduct : provisionalProducts) {
            try {
                ProvisionalProductBillingManager.getInstance().removeProduct(context, provisionalProduct.productId, provisionalProduct, true);
            } catch (BillingException e) {
                failedProducts.add(e.getProductId());
            }
        }
        return failedProducts;
    }

    /**
     * Revokes everything only when no purchased content product other than activeProductId
     * remains. Example: purchased [A] with A active revokes all; purchased [A, B] with A active
     * changes nothing and returns an empty set.
     */
    private Set<String> syncOtherProducts(Context context, String activeProductId) {
        Set<String> failedProducts = new HashSet<>();

        // 残課金チェック
        List<ProductDto> serviceInfos = BillingDispatcher.getInstance().loadPurchasedProducts(context);
        List<ProductDto> others = new ArrayList<>();
        for (ProductDto serviceInfo : serviceInfos) {
            if (activeProductId.equals(serviceInfo.productId)) {
                continue;
            }
            others.add(serviceInfo);
        }
        if (!others.isEmpty()) {
            // 契約済みがあるので処理しない
            return failedProducts;
        }

        // 全解約
        serviceInfos = BillingDispatcher.getInstance().loadProducts(context);
        for (ProductDto serviceInfo : serviceInfos) {
            try {
                BillingDispatcher.getInstance().revoke(context, serviceInfo.productId, serviceInfo, true);
            } catch (BillingException e) {
                failedProducts.add(e.getProductId());
            }
        }

        List<ProvisionalProductDto> provisionalProducts = ProvisionalProductBillingManager.getInstance().loadProvisionalProducts(context);
        for (ProvisionalProductDto provisionalProduct : provisionalProducts) {
            try {
                ProvisionalProductBillingManager.getInstance().removeProduct(context, provisionalProduct.productId, provisionalProduct, true);
            } catch (BillingException e) {
                failedProducts.add(e.getProductId());
            }
        }
        return failedProducts;
    }

    /**
     * Loaded once per process from preferences and then cached, so every later Editor works on
     * this same object. An absent pref gives a fresh object with purchased false and no accounts.
     */
    private PremiumInfo getPremiumInfo(Context context) {
        if (premiumInfo == null) {
            synchronized (lock) {
                if (premiumInfo == null) {
                    premiumInfo = PrefUtils.getObjectPref(context, "com.quatefen.open.premium_info", PremiumInfo.class);
                    if (premiumInfo == null) {
                        premiumInfo = new PremiumInfo();
                    }
                }
            }
        }
        return premiumInfo;
    }

    @Deprecated
    private PremiumInfo getLegacyPremiumInfo(Context context) {
        // Reads the same pref key directly on every call without caching, and returns null when
        // nothing is stored.
        return PrefUtils.getObjectPref(context, "com.quatefen.open.premium_info", PremiumInfo.class);
    }

    /**
     * BillingDispatcher calls this only after isPremiumOrFreeProduct or canHandle accepted the
     * product, and both reject null. The purchased flag is cleared only for a PREMIUM product with
     * no other purchased content product left. Revoking a PREMIUM_FREE product, or one of two
     * purchases, keeps the flag.
     */
    @Override
    public void onRevoke(Context context, String activeProductId, ProductDto serviceInfo, BillingEvent event) {
        // 残課金チェック
        List<ProductDto> serviceInfos = BillingDispatcher.getInstance().loadPurchasedProducts(context);
        List<ProductDto> others = new ArrayList<>();
        for (ProductDto inServiceInfo : serviceInfos) {
            if (activeProductId.equals(inServiceInfo.productId)) {
                continue;
            }
            others.add(inServiceInfo);
        }
        if (isPremiumProduct(context, serviceInfo, true) && others.size() == 0) {
            PremiumInfo.Editor editor = getPremiumInfo(context).edit();
            editor.purchased = false;
            editor.markChanged();
            editor.commit(context);
        }

        // FREE products are deleted from the product store; paid ones stay cached but are marked
        // cancelled with a refreshed download time.
        if (PurchaseType.FREE.equals(serviceInfo.billingType)) {
            PurchaseProductSync.deleteProduct(context, serviceInfo.productId);
        } else {
            serviceInfo.cancelled = true;
            serviceInfo.updateDownloadedAt();
            PurchaseProductSync.saveProductCache(context, serviceInfo);
        }
        // The ad preference is reset only when no other purchased content product remains.
        if (others.isEmpty()) {
            hidePremiumAd(context);
        }
        // The set of failed ids it returns is dropped here.
        syncOtherProducts(context, activeProductId);
    }

    /**
     * サービス課金情報を受け取り、プレミアム購入状態を更新する
     */
    @Override
    public void onGrant(Context context, String activeProductId, ProductDto serviceInfo, BillingEvent event) {
        // The flag is overwritten, not ORed. Granting a PREMIUM product sets it true, while
        // granting a PREMIUM_FREE product stores false even if it was true before. The product is
        // saved after the commit.
        PremiumInfo.Editor editor = getPremiumInfo(context).edit();
        editor.purchased = isPremiumProduct(context, serviceInfo, true);
        editor.markChanged();
        editor.commit(context);

        PurchaseProductSync.saveProduct(context, serviceInfo);

        if (BuildConfigReader.debug) {
            if (getPremiumInfo(context).isPurchased()) {
                Log.d(logTag, "Premium purchased: " + activeProductId);
            }
        }
    }

    /**
     * Expiry is handled exactly like a revoke.
     */
    @Override
    public void onExpire(Context context, String activeProductId, ProductDto serviceInfo, BillingEvent event) {
        onRevoke(context, activeProductId, serviceInfo, event);
    }

    /**
     * Accepts PREMIUM and PREMIUM_FREE products, so both kinds reach this listener; a null
     * serviceInfo is refused.
     */
    @Override
    public boolean canHandle(Context context, String activeProductId, ProductDto serviceInfo) {
        if (serviceInfo == null) {
            return false;
        }
        return isPremiumOrFreeProduct(context, serviceInfo);
    }

    /**
     * OpenPremium詳細URLを生成する
     */
    public Uri buildPremiumUri(Context context, String url) {
        // OpenPremium詳細URL
        Uri uri = Uri.parse(url);
        // Builds on the given URL, keeping its existing query and adding locale, device and app
        // parameters. With default locale ja_JP, lcc becomes JP and lcl becomes ja.
        Uri.Builder builder = uri.buildUpon();
        Locale locale = Locale.getDefault();
        // アプリバージョン
        int versionCode;
        String versionName;
        String appPkg = null;
        // If package info cannot be read, appVer is sent as null, while appPkg keeps whatever was
        // read before the failure.
        try {
            appPkg = context.getPackageName();
            PackageInfo info = context.getPackageManager().getPackageInfo(appPkg, 0);
            versionCode = info.versionCode;
            versionName = info.versionName;

        } catch (Exception e) {
            versionCode = 0;
            versionName = null;
            if (BuildConfigReader.debug) {
                Log.e(logTag, "failed to get version code.", e);
            }
        }

        builder.appendQueryParameter("lcc", locale.getCountry());
        builder.appendQueryParameter("lcl", locale.getLanguage());
        builder.appendQueryParameter("sop", AppUtils.getSimHash(context));
        builder.appendQueryParameter("appVer", versionName);
        builder.appendQueryParameter("osVer", Build.VERSION.RELEASE);
        builder.appendQueryParameter("apkType", "Agenda");
        builder.appendQueryParameter("pf", Platform.ANDROID.value());
        builder.appendQueryParameter("appPkg", appPkg);
        return builder.build();
    }

    /**
     * プレミアム版を購入しているかどうかの判定。
     * ライセンスが付与されているかどうかのみをチェックするため、他に判定すべき項目がある場合は別途実装すること。
     *
     * @return プレミアム版でライセンスが付与されていることもしくは付与されたアカウントが登録されていることを示す。
     */
    public boolean isPremium(Context context) {
        // Uses the same static lock as the lazy load in getPremiumInfo; Java monitors are
        // reentrant, so the nested acquisition does not block.
        synchronized (lock) {
            PremiumInfo info = getPremiumInfo(context);

            // 通常購入判定
            if (info.isPurchased()) {
                return true;
            }

            // アカウント紐づいて購入判定
            return hasAccounts(context);
        }
    }

    /**
     * 有料のアカウントが登録されているかを取得します。
     *
     * @return 有料アカウントが登録されているかを表します。
     */
    public boolean hasAccounts(Context context) {
        synchronized (lock) {
            PremiumInfo info = getPremiumInfo(context);

            // アカウント購入判定
            return info.getAccountCount() > 0;
        }
    }

    /**
     * レガシーの有料アカウントが登録されているかを取得します。
     *
     * @return 有料アカウントが登録されているかを表します。
     */
    @Deprecated
    public boolean hasLegacyAccounts(Context context) {
        synchronized (lock) {
            PremiumInfo info = getLegacyPremiumInfo(context);

            // アカウント購入判定
            return info != null && info.getAccountCount() > 0;
        }
    }

    /**
     * productInfoOnly=true accepts only PREMIUM, while false also accepts PREMIUM_FREE. A null
     * product is never premium.
     */
    public boolean isPremiumProduct(Context context, ProductDto productDto, boolean productInfoOnly) {
        if (productDto == null) {
            return false;
        }

        if (productInfoOnly) {
            if (!CompareUtils.containsValue(productDto.contentType, ProductType.PREMIUM)) {
                return false;
            }
        } else {
            if (!CompareUtils.containsValue(productDto.contentType, ProductType.PREMIUM, ProductType.PREMIUM_FREE)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Delegates to the item's own isPremium flag; a null item gives false.
     */
    public boolean isPremiumItem(Context context, EventItemInfo eventItemInfo) {
        if (eventItemInfo == null) {
            return false;
        }
        return eventItemInfo.isPremium();
    }

    public boolean isPremiumOrFreeProduct(Context context, ProductDto productDto) {
        return isPremiumProduct(context, productDto, false);
    }

    public boolean isPremiumOrFreeItem(Context context, EventItemInfo eventItemInfo) {
        return isPremiumContent(context, eventItemInfo, false);
    }

    /**
     * Applies the same rule as isPremiumProduct, reading the type from the event item; a null item
     * or null type gives false.
     */
    public boolean isPremiumContent(Context context, EventItemInfo eventItemInfo, boolean productInfoOnly) {
        ProductType contentType = eventItemInfo == null ? null : eventItemInfo.getProductContentType();
        if (contentType == null) {
            return false;
        }

        if (productInfoOnly) {
            if (!CompareUtils.containsValue(contentType, ProductType.PREMIUM)) {
                return false;
            }
        } else {
            if (!CompareUtils.containsValue(contentType, ProductType.PREMIUM, ProductType.PREMIUM_FREE)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Visits stored accounts in the given priority order and stops at the first one whose premium
     * state changed, so one call applies at most one change. Returns whether a change was made.
     * While online, each visited account costs a server query.
     */
    public boolean checkAccounts(Context context) {
        TypedCursor<AccountData> cursor = null;
        boolean isChanged = false;
        try {
            AccountDataDao dao = (AccountDataDao) DaoManager.getDao(AccountData.class);
            cursor = dao.queryTypedContext(context, dao.defaultUri(), null, null, "accounts.priority,accounts._id,cooperation_services.account,cooperation_services.priority,cooperation_services._id");
            AccountData data = new AccountData();
            while (cursor != null && cursor.moveToNext()) {
                cursor.bindEntity(data);
                if (applyAccountState(context, data)) {
                    isChanged = true;
                    break;
                }
            }

        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return isChanged;
    }

    /**
     * Returns true only when the stored state changed. Being offline or a failed query returns
     * false with nothing changed.
     */
    public boolean applyAccountState(Context context, final AccountData data) {
        if (!AppUtils.isNetworkConnected(context)) {
            return false;
        }

        final boolean[] retBoolean = new boolean[]{false};
        if (!queryPremiumState(context, data, retBoolean)) {
            return false;
        }
        if (BuildConfigReader.debug) Log.d(logTag, "checked the premium status: " + retBoolean[0]);
        final boolean activated = retBoolean[0];
        // Adds the account entry and sets the purchased flag when the server reports premium and
        // no entry with this account name exists.
        if (activated && !hasAccountEntry(context, data)) {
            PremiumInfo.Editor editor = getPremiumInfo(context).edit();
            try {
                editor.purchased = true;
                editor.addAccount(data.account, data.type, data.authnId);
                editor.markChanged();
            } finally {
                // Calling commit in finally releases the lock taken by edit even if an edit step
                // throws.
                editor.commit(context);
            }
            return true;
        } else if (!activated && hasAccountEntry(context, data)) {
            PremiumInfo.Editor editor = getPremiumInfo(context).edit();
            try {
                editor.purchased = false;
                editor.removeAccount(data.account, data.type, data.authnId);
                editor.markChanged();
            } finally {
                editor.commit(context);
            }
            hidePremiumAd(context);
            // Losing premium also resets the ad preference and revokes or removes every product.
            syncProducts(context);
            return true;
        }
        if (BuildConfigReader.debug) Log.d(logTag, "state of premium left");
        return false;
    }

    /**
     * 購入状態を復元する
     * Asks the server again for the premium state of each account, as checkAccounts does. Being
     * offline is reported as an IOException, because nothing could be restored.
     */
    public void restorePurchases(Context context) throws IOException {
        if (!AppUtils.isNetworkConnected(context)) {
            throw new IOException("No network connection to restore purchases.");
        }
        // Only the first changed account is applied per call, and checkAccounts' result is not
        // passed back to the caller.
        checkAccounts(context);
    }

    public boolean hasAccountEntry(Context context, AccountData data) {
        // Checks the account name only, so entries that differ in type or authnId still count as a
        // match.
        return !getPremiumInfo(context).getAccountsFor(data.account).isEmpty();
    }

    private PremiumManager() {
    }

    public static PremiumManager getInstance() {
        return InstanceHolder.instance;
    }

    /**
     * Writes false for the hide_premium_ad preference through
     * GeneralPreferences.putBooleanDefault.
     */
    private void hidePremiumAd(Context context) {
        GeneralPreferences.getInstance().putBooleanDefault("hide_premium_ad", false);
    }
}
