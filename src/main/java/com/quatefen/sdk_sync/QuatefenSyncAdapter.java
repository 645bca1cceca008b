/*
 * Runs one calendar sync pass for an Android account when the sync framework calls onPerformSync
 * on its own worker thread. Each pass builds fresh collaborators: a TokenStoreContext over an
 * AccountStore whose lookups answer null or false, and an ExternalResourceListener that ignores
 * every callback. It passes both to a CalendarSyncer, which syncs by account name. Nothing is kept
 * between passes, and the outcome reaches the framework through syncResult or as a thrown
 * exception.
 */
package com.quatefen.sdk_sync;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentProviderClient;
import android.content.ContentResolver;
import android.content.Context;
import android.content.SyncResult;
import android.os.Bundle;
import android.util.Log;

import com.quatefen.sdk_db.QuatefenContract;

import java.io.IOException;
import java.util.List;

import app.account.AccountInfo;
import app.account.AccountStore;
import app.account.BrandId;
import app.account.CalendarInfo;
import app.files.CalendarApiClient;
import app.files.TokenStoreContext;
import app.util.BuildConfigReader;

public class QuatefenSyncAdapter extends AbstractThreadedSyncAdapter {

    /**
     * Holds the class's simple name and serves as the logcat tag for the start message.
     */
    private final String tag = QuatefenSyncAdapter.class.getSimpleName();
    private final ContentResolver resolver;

    /**
     * The third super argument, false, disables parallel syncs, so the framework runs at most one
     * onPerformSync at a time for this adapter rather than one per account.
     */
    public QuatefenSyncAdapter(Context context, boolean autoInitialize) {
        super(context, autoInitialize, false);
        this.resolver = context.getContentResolver();
    }

    @Override
    public void onPerformSync(Account account, Bundle extras, String authority, ContentProviderClient provider, SyncResult syncResult) {
        // The start message is written only when BuildConfigReader.debug is set, so release builds
        // log nothing at the start of a pass.
        if(BuildConfigReader.debug) {
            Log.d(tag, "Starting calendar sync[" + account.name + "] " + authority);
        }
        final AccountManager accountManager = AccountManager.get(getContext());

        // The account store and listener below are no-op stubs
        final TokenStoreContext tokenStoreContext = new TokenStoreContext(getContext(), new AccountStore() {
            @Override
            public CalendarInfo findService(BrandId brandId, String calendarId) {
                return null;
            }

            @Override
            public CalendarInfo findServiceByAccount(String id) {
                return null;
            }

            @Override
            public String findAccountByUrl(String accountName) {
                return null;
            }

            @Override
            public AccountInfo loadAccountInfo(String accountName) {
                return null;
            }

            @Override
            public List<CalendarInfo> listSyncableServices(boolean openOnly) {
                return null;
            }

            @Override
            public List<CalendarInfo> listAllServices() {
                return null;
            }

            @Override
            public boolean saveRefreshedCredential(String accountKey, BrandId apiServer, String calendarId, CalendarInfo calendarInfo) {
                return false;
            }
        });

        final ExternalResourceListener listener = new ExternalResourceListener() {
            @Override
            public void onResourceDownloaded(Context context, SyncResolver resolver, String cid) {

            }

            @Override
            public void onAccountSynced(Context context, String remoteId, String cid, ListenerTag tag) {

            }

            @Override
            public void onEventRemoteIdSet(Context context, SyncResolver resolver, CalendarApiClient client, String cid) {

            }

            @Override
            public void onEventUploaded(Context context, SyncResolver resolver, CalendarApiClient client, long eventId) {

            }

            @Override
            public void onEventChanged(Context context, SyncResolver resolver, CalendarApiClient client, long eventId) {

            }

            @Override
            public void onEventDeleted(Context context, SyncResolver resolver, long eventId, long calendarId) {

            }

            @Override
            public void onEventUpdated(Context context, SyncResolver resolver, QuatefenContract.Event after, QuatefenContract.Event before) {

            }

            @Override
            public void onRemoteResourceDeleted(Context context, SyncResolver resolver, String cid) {

            }

            @Override
            public void onLocalResourceDeleted(Context context, SyncResolver resolver, String cid) {

            }

            @Override
            public void onEventConflict(Context context, SyncResolver resolver, QuatefenContract.Event local, QuatefenContract.CancelledEvent remote, QuatefenContract.CancelledEvent merged) {

            }

            @Override
            public void onContentsUploaded(Context context, SyncResolver resolver, long eventId, List<QuatefenContract.EventContent> newContents) {

            }
        };

        // A new syncer is built on every call, so no state carries over from an earlier pass or
        // another account.
        final CalendarSyncer syncer = new CalendarSyncer(tokenStoreContext, listener);

        // An IOException ends this pass. It is logged only in debug builds and is counted
        // in syncResult as an IO error. Any other exception propagates to the framework.
        try {
             // Only the account name is passed on; extras, provider and authority from the
             // framework are not used by the pass apart from the debug log.
             syncer.syncAccount(account.name);
        } catch (IOException e) {
            // SyncResult treats a nonzero numIoExceptions as a soft error, which the sync
            // framework may retry later.
            syncResult.stats.numIoExceptions++;
            if(BuildConfigReader.debug) {
                // Uses a literal tag rather than the tag field; both read QuatefenSyncAdapter, so
                // the start and failure messages share a logcat tag.
                Log.e("QuatefenSyncAdapter", "Failed to sync fully", e);
            }
        }
    }
}
