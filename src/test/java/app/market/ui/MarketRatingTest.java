/*
 * Tests product ratings through two paths: MarketRatingActivity's form and direct SearchClient
 * calls. Servers runs around each test. The form tests rate "theme-sky", then open the screen
 * again and expect it to show the stored rating in edit or delete mode, including after a
 * recreate. The paging test stores two ratings for "stamps-fruit" from two device ids and reads
 * them back one page at a time.
 */
package app.market.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.quatefen.agenda.R;
import com.quatefen.open.market.MarketRatingActivity;

import java.io.IOException;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;

import api.client.SearchClient;
import app.files.TokenStoreContext;
import app.market.data.RatingPage;
import app.util.PrefUtils;
import replacement.Servers;

/** Ratings as MarketRatingFragment and the detail screen send and read them, against the replacement. */
@RunWith(RobolectricTestRunner.class)
public class MarketRatingTest {

    @Before
    public void setUp() throws IOException {
        Servers.start();
    }

    @After
    public void tearDown() {
        Servers.stop();
    }

    /**
     * Returns the controller, not just the activity, so a test can recreate the screen. The loop
     * pumps the looper for about one second while the rating loads.
     */
    private static ActivityController<MarketRatingActivity> openRatingController(String productId) throws InterruptedException {
        ActivityController<MarketRatingActivity> controller = Robolectric.buildActivity(MarketRatingActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), MarketRatingActivity.class).putExtra("product_id", productId)).setup();
        for (int i = 0; i < 10; i++) {
            Thread.sleep(100);
            Shadows.shadowOf(Looper.getMainLooper()).idle();
        }
        return controller;
    }

    private static FragmentActivity openRating(String productId) throws InterruptedException {
        return openRatingController(productId).get();
    }

    @Test
    public void ratingIsStoredAndShownOnTheNextVisit() throws Exception {
        FragmentActivity first = openRating("theme-sky");
        // Not rated yet: the form is in create mode.
        assertEquals(View.VISIBLE, first.findViewById(R.id.create).getVisibility());
        ((RatingBar) first.findViewById(R.id.rating)).setRating(4f);
        ((TextView) first.findViewById(R.id.rating_comment)).setText("Nice colours");
        first.findViewById(R.id.create).performClick();
        // Up to ten rounds of about 100 ms each, stopping early once the form finishes after a
        // successful send.
        for (int i = 0; i < 10 && !first.isFinishing(); i++) {
            Thread.sleep(100);
            Shadows.shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(first.isFinishing());

        FragmentActivity next = openRating("theme-sky");
        assertEquals(View.VISIBLE, next.findViewById(R.id.edit).getVisibility());
        // Zero tolerance: the stored value must come back as exactly 4.
        assertEquals(4f, ((RatingBar) next.findViewById(R.id.rating)).getRating(), 0f);
        assertEquals("Nice colours", ((TextView) next.findViewById(R.id.rating_comment)).getText().toString());
    }

    @Test
    public void anExistingRatingCanStillBeDeletedAfterTheScreenTurns() throws Exception {
        FragmentActivity first = openRating("theme-sky");
        ((RatingBar) first.findViewById(R.id.rating)).setRating(3f);
        // Sends a rating so that the next visit finds one to delete.
        first.findViewById(R.id.create).performClick();
        for (int i = 0; i < 10 && !first.isFinishing(); i++) {
            Thread.sleep(100);
            Shadows.shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(first.isFinishing());

        ActivityController<MarketRatingActivity> next = openRatingController("theme-sky");
        assertEquals(View.VISIBLE, next.get().findViewById(R.id.delete).getVisibility());
        // A rotation restores the loaded rating without asking the server again.
        next.recreate();
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, next.get().findViewById(R.id.delete).getVisibility());
        // Create stays hidden, so the restored screen is still in edit mode.
        assertEquals(View.GONE, next.get().findViewById(R.id.create).getVisibility());
    }

    @Test
    public void ratingsArePagedAndAnEmptyCommentIsLeftOut() throws IOException {
        Context context = RuntimeEnvironment.getApplication();
        // NoAccounts.store returns false or null from every method, so the client sends its
        // requests without a token.
        SearchClient client = new SearchClient(new TokenStoreContext(context, NoAccounts.store()), "user@example.com");
        // Sent with an empty comment; the second page below shows it stored without one.
        client.putRating("stamps-fruit", 5, "");
        // Another device: getuuid hands out a new id once the saved one is gone.
        PrefUtils.removePref(context, "com.quatefen.open.sdk_common.market_device_id");
        client.putRating("stamps-fruit", 3, "Small");

        // With a null page parameter the first page holds the later rating, 3.
        RatingPage first = client.getRatings("stamps-fruit", 1, null);
        assertEquals(Integer.valueOf(3), first.ratings.get(0).rating);
        // The first page's nextPageParm leads to the earlier rating, 5, whose empty comment comes
        // back as null, and nextPage is false because no third page exists.
        RatingPage second = client.getRatings("stamps-fruit", 1, first.nextPageParm);
        assertEquals(Integer.valueOf(5), second.ratings.get(0).rating);
        assertEquals(null, second.ratings.get(0).comment);
        assertEquals(Boolean.FALSE, second.nextPage);
        client.releaseResources();
    }
}
