/*
 * Checks that SeltatoCommentSyncer serves the next page when fetch is called again from inside a
 * previous fetch's success callback. Against the replacement servers, the test signs in and saves
 * the authorization, then loads the spots through EventLoader to get a real spot id. It posts two
 * empty comments on that spot through CalendarApiClient and reads them one per page. tearDown
 * cancels any fetch still held by the syncer singleton before the servers stop.
 */
package com.quatefen.open.seltato;

import static com.quatefen.open.sync.ScreenSteps.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Application;
import android.content.Context;

import api.model.Review;
import app.calendar.query.CooperationAccounts;
import app.files.CalendarApiClient;
import app.files.TokenStoreContext;

import com.quatefen.open.AuthApiClient;
import com.quatefen.open.CooperationCredentialStore;
import com.quatefen.open.QuatefenApplication;

import http.HttpTransportFactory;

import java.util.concurrent.atomic.AtomicReference;

import json.JsonConverter;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SeltatoCommentSyncerTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void startServers() throws Exception {
        replacement.Servers.start();
    }

    @After
    public void stopServers() {
        SeltatoCommentSyncer.getInstance().cancel();
        replacement.Servers.stop();
    }

    /** A caller that asks for the next page from its success callback gets that page. */
    @Test
    public void theNextPageAskedForInTheSuccessCallbackArrives() throws Exception {
        // The login result is saved as the cooperation authorization; the CalendarApiClient built
        // below uses the same application's credential store for its token.
        CooperationAccounts.saveAuthorization(app, new AuthApiClient().login(app, "ann@example.com", "secret", "quatefen"));
        AtomicReference<EventLoader.FetchResult> spots = new AtomicReference<>();
        EventLoader.getInstance().fetchAll(app, new EventLoader.FetchCallback() {
            @Override public void onSuccess(Context context, EventLoader.FetchResult result) { spots.set(result); }
            @Override public void onError(Context context, int code, String message) { }
        });
        waitFor(() -> spots.get() != null);
        // The first spot returned by the server is the one that gets commented on.
        final String spotId = spots.get().events.get(0).id;
        // Two comments on the spot, read one a page.
        CalendarApiClient client = new CalendarApiClient(new TokenStoreContext(app,
                new CooperationCredentialStore(app, HttpTransportFactory.create(), new JsonConverter())),
                QuatefenApplication.getInstance().getAccountName());
        // Two comments at one per page make the page boundary fall between them.
        client.createComment("58b66696e4b050c3f7426332", spotId, new Review());
        client.createComment("58b66696e4b050c3f7426332", spotId, new Review());

        final AtomicReference<SeltatoCommentSyncer.SyncResult2> second = new AtomicReference<>();
        final SeltatoCommentSyncer.SyncCallback next = new SeltatoCommentSyncer.SyncCallback() {
            @Override public void onSuccess(Context context, SeltatoCommentSyncer.SyncResult2 result) { second.set(result); }
            @Override public void onFailure(Context context, int code, String message) { }
        };
        // The first call passes null where the nested call passes the first call's result. With
        // two comments, the nested call's result must hold exactly 1 item, which the assertion
        // checks.
        SeltatoCommentSyncer.getInstance().fetch(app, spotId, 1, null, new SeltatoCommentSyncer.SyncCallback() {
            @Override
            public void onSuccess(Context context, SeltatoCommentSyncer.SyncResult2 result) {
                SeltatoCommentSyncer.getInstance().fetch(context, spotId, 1, result, next);
            }
            @Override public void onFailure(Context context, int code, String message) { }
        });
        // Polls until the nested callback has set the result; the outer callback sets nothing
        // itself.
        waitFor(() -> second.get() != null);
        assertNotNull(second.get());
        assertEquals(1, second.get().items.size());
    }
}
