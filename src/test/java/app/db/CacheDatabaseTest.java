/*
 * Robolectric tests of the internal cache database as it is filled by product downloads and read
 * by other screens. Each test starts from FreshProvider.start(). The first saves a free downloaded
 * icon set and then looks for it in the event editor's icon picker. The second stores an event
 * with an attachment, rebuilds the database from nothing and checks that the attachment's URL maps
 * to its sync account. Both wait for background work: the first by polling the picker, the second
 * by joining the provider's worker threads.
 */
package app.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ProviderInfo;
import android.os.Looper;
import android.widget.SpinnerAdapter;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.quatefen.agenda.R;
import com.quatefen.open.CooperationCredentialStore;
import com.quatefen.open.billing.ProductDto;
import com.quatefen.open.db.InternalContract;
import com.quatefen.open.events.EventEditActivity;
import com.quatefen.open.providers.InternalProvider;
import com.quatefen.sdk_db.dao.EventContentDao;
import com.quatefen.sdk_db.dao.EventDao;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import agreement.DefaultCalendarHelper;
import app.calendar.query.PurchaseProductSync;
import app.content.AttachmentItem;
import app.dialog.IconSelectFragment;
import calendar.model.EventKind;
import com.quatefen.sdk_provider.FreshProvider;
import http.HttpTransportFactory;
import json.JsonConverter;
import types.ResourceRef;

/** The internal cache database as the store's downloads and the screens that read them use it. */
@RunWith(RobolectricTestRunner.class)
public class CacheDatabaseTest {

    @Before
    public void freshInstall() throws Exception {
        FreshProvider.start();
    }

    /**
     * A downloaded (not deleted, not premium) icon set: the store keeps it active and not premium,
     * and the event editor's icon picker offers it.
     */
    @Test
    public void downloadedIconSetIsListedInTheIconPicker() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // A product with premium false and a download time set is the case the store keeps active
        // and not premium.
        ProductDto product = new ProductDto();
        product.productId = "icons1";
        product.premium = false;
        product.downloadedAt = System.currentTimeMillis();
        product.display = new ProductDto.Display();
        product.display.title = "Flowers";
        // Product, cache and icon list are saved one after another, so the icon set is complete
        // before the picker looks for it.
        PurchaseProductSync.saveProduct(context, product);
        PurchaseProductSync.saveProductCache(context, product);
        PurchaseProductSync.saveProductIcons(context, "icons1", Arrays.asList("http://127.0.0.1:18080/icons/1.png"));
        // Active and not premium are checked first, so a failure here points at the store rather
        // than at the picker.
        assertTrue(PurchaseProductSync.getActiveProductIds(context).contains("icons1"));
        assertTrue(PurchaseProductSync.getPremiumProducts(context).isEmpty());

        // setup() takes the editor through create, start and resume, so its views exist before the
        // click.
        FragmentActivity editor = Robolectric.buildActivity(EventEditActivity.class, new Intent(context, EventEditActivity.class)).setup().get();
        // Tapping the icon view opens the icon picker fragment.
        editor.findViewById(R.id.icon).performClick();
        List<String> sources = new ArrayList<>();
        // Up to 100 rounds of a 50 ms sleep and a main-looper drain, about five seconds in all,
        // ending early once "Flowers" is listed.
        for (int i = 0; i < 100 && !sources.contains("Flowers"); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
            // The list is cleared each round so it shows only what the picker offers now.
            sources.clear();
            for (Fragment f : editor.getSupportFragmentManager().getFragments()) {
                // Fragments that have no view yet are skipped, since their spinner does not exist.
                if (f instanceof IconSelectFragment && f.getView() != null) {
                    SpinnerAdapter adapter = ((android.widget.AdapterView<SpinnerAdapter>) f.getView().findViewById(R.id.icon_selector)).getAdapter();
                    for (int j = 0; j < adapter.getCount(); j++) {
                        // Each picker entry is a ResourceRef, and its name is the product's
                        // display title.
                        sources.add(((ResourceRef) adapter.getItem(j)).name);
                    }
                }
            }
        }
        // The collected names are the failure message, showing what the picker offered instead.
        assertTrue(sources.toString(), sources.contains("Flowers"));
    }

    /**
     * A new internal database (the first start, or an upgrade) registers the attachments of the
     * events already stored, so an attachment's download finds the account it belongs to.
     */
    @Test
    public void newDatabaseRegistersTheAttachmentsOfStoredEvents() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        ContentValues event = new ContentValues();
        // The event goes into the writable calendar found for the schedule kind, so it belongs to
        // a real calendar row.
        event.put("calendar_id", DefaultCalendarHelper.findWritableCalendar(context, EventKind.SCHEDULE).number);
        event.put("title", "Trip");
        event.put("begin_timezone", "UTC");
        // begin_day is a Julian day number.
        event.put("begin_day", 2460320);
        // The new event's id is read from the URI the insert returns and links the attachment to
        // it.
        long eventId = ContentUris.parseId(context.getContentResolver().insert(EventDao.contentUri, event));
        String url = "http://127.0.0.1:18081/storage/notes.txt";
        ContentValues attachment = new ContentValues();
        attachment.put("event_id", eventId);
        attachment.put("content_id", "c1");
        attachment.put("sequence", 1);
        attachment.put("type", AttachmentItem.TYPE);
        attachment.put("value", "{\"uri\":\"" + url + "\",\"mimeType\":\"text/plain\",\"name\":\"notes.txt\"}");
        // The sync account is stored with the attachment and is what the lookup at the end must
        // return.
        attachment.put("_sync_account", "ann@example.com");
        // as the sync stores a downloaded event's attachment
        context.getContentResolver().insert(EventContentDao.contentUri.buildUpon().appendQueryParameter("caller_is_syncadapter", "true")
                .appendQueryParameter("_sync_account", "ann@example.com").build(), attachment);

        // The singleton field is cleared by reflection and the database file deleted, so the next
        // provider start builds a new database.
        Field instance = CacheDatabase.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        context.deleteDatabase("internal.db");
        ProviderInfo info = new ProviderInfo();
        info.authority = InternalContract.AUTHORITY;
        // Creating the provider with its authority starts the new database.
        Robolectric.buildContentProvider(InternalProvider.class).create(info);
        // The main looper is drained so work posted while the provider starts gets to run.
        shadowOf(Looper.getMainLooper()).idle();
        // Threads whose class is nested in InternalProvider are joined, so the attachment
        // registration has finished before the check.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getClass().getEnclosingClass() == InternalProvider.class) {
                thread.join();
            }
        }
        // The attachment's URL must lead back to the account it was stored with.
        assertEquals("ann@example.com", new CooperationCredentialStore(context, HttpTransportFactory.create(), new JsonConverter()).findAccountByUrl(url));
    }
}
