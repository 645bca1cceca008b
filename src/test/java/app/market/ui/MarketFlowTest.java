/*
 * Walks the in-app store end to end under Robolectric: home, ranking and search, a product's
 * detail, getting free themes, stamp sets and calendars, using what was got, and the refused
 * purchase of a paid product. setUp gives each test a fresh install with the servers running.
 * tearDown stops them and clears the applied theme and the rows a test leaves, because both
 * outlive the test in singletons and the database. Helpers open an activity and idle its looper,
 * find the fragment tagged "dialog", and press through the price-then-confirm sequence. Pixel
 * checks compare drawn bitmaps with the centre colour of the catalog's own image files.
 */
package app.market.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.quatefen.agenda.R;
import com.quatefen.open.CommandSelectActivity;
import com.quatefen.open.MainActivityTest;
import com.quatefen.open.MainFragment;
import com.quatefen.open.events.EventEditActivity;
import com.quatefen.open.market.MarketActivity;
import com.quatefen.open.view.JToolbar;
import com.quatefen.open.widget.JToolbarButton;
import com.quatefen.open.market.MarketListFragment;
import com.quatefen.open.market.MarketProductDetailActivity;
import com.quatefen.open.market.provisional.ProvisionalMarketActivity;
import com.quatefen.open.market.provisional.ProvisionalMarketFragment;
import com.quatefen.open.sync.ScreenSteps;
import com.quatefen.open.view.sidemenu.MenuPosition;
import com.quatefen.open.view.sidemenu.SideListView;
import com.quatefen.sdk_db.QuatefenContract;
import com.quatefen.sdk_ui.dialog.JAlertDialogFragment;
import com.quatefen.sdk_common.http.data.market.detail.RecommendValue;
import com.quatefen.sdk_ui.model.CustomIcon;
import com.quatefen.sdk_ui.view.CalendarView2;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;

import agreement.ProductResourceFiles;
import app.action.ActionRequest;
import app.astro.DialogHelper;
import app.calendar.view.CalendarRenderer;
import app.calendar.view.MonthLayout;
import app.calendar.query.CalendarQuery;
import app.calendar.query.ProvisionalProductRepository;
import app.dao.DataGateway;
import app.dao.provider.DaoManager;
import app.dialog.BillingServiceSelectFragment;
import app.dialog.IconSelectFragment;
import app.event.model.EventItemInfo;
import app.prefs.ThemePreferences;
import app.theme.ThemeManager;
import app.util.BuildConfigReader;
import replacement.Servers;
import types.ResourceRef;
import types2.MarketCategory;
import app.settings.ToolbarAction;
import db.ViewType;

/** The store as the app opens it, against the replacement servers and their catalog. */
@RunWith(RobolectricTestRunner.class)
public class MarketFlowTest {

    @BeforeClass
    public static void loadBuffers() throws Exception {
        // Runs once for the class, before any activity is built.
        com.quatefen.open.sync.ScreenSteps.loadNioBuffers();
    }

    @Before
    public void setUp() throws Exception {
        // A new database: signed out, without store calendars, under a provider started here.
        ScreenSteps.freshInstall();
        // Every test expects running servers. The store screens load their catalog and files from
        // them.
        Servers.start();
    }

    @After
    public void tearDown() {
        Servers.stop();
        // The applied theme lives on in the app's singletons; later tests start without it.
        ThemePreferences.getInstance().setThemeProduct(null, null);
        signedOutWithoutStoreCalendars();
    }

    /** So do the database's rows (an earlier test's accounts, whose tokens the servers forgot; the stamped event). */
    private static void signedOutWithoutStoreCalendars() {
        // The four deletions go into one batch, which the content resolver applies at the end
        // under the contract's authority.
        DataGateway batch = DaoManager.newBatchBuilder();
        // Only the event saved by the stamp test, titled "Orchard", is removed; other events stay.
        batch.deleteModelsWhere(QuatefenContract.Event.class, "title=?", new String[] {"Orchard"});
        batch.deleteModelsWhere(QuatefenContract.Account.class, "1=1", null);
        batch.deleteModelsWhere(QuatefenContract.CooperationService.class, "1=1", null);
        // Only calendars carrying a product id, the ones a store subscription adds, are deleted;
        // the user's own calendars remain.
        batch.deleteModelsWhere(QuatefenContract.Calendar.class, "product_id IS NOT NULL", null);
        batch.applyBatch(RuntimeEnvironment.getApplication().getContentResolver(), QuatefenContract.authority);
    }

    /** Lets the screen's background tasks finish and post their results. */
    private static void idle() throws InterruptedException {
        // Ten rounds of a 100 ms sleep followed by a main looper idle, about one second in all.
        // The sleep gives worker threads time to post, and each idle runs what they posted. Work
        // that takes longer is not waited for.
        for (int i = 0; i < 10; i++) {
            Thread.sleep(100);
            Shadows.shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private static FragmentActivity open(Class<? extends FragmentActivity> type, Intent intent) throws InterruptedException {
        // The intent's component is set to the requested type, so any extras the caller put on it
        // reach that activity. setup() takes it through create, start and resume before the first
        // idle.
        FragmentActivity activity = Robolectric.buildActivity(type, intent.setClass(RuntimeEnvironment.getApplication(), type)).setup().get();
        idle();
        return activity;
    }

    private static FragmentActivity detail(String productId) throws InterruptedException {
        // The detail screen reads the product from the "product_id" extra.
        return open(MarketProductDetailActivity.class, new Intent().putExtra("product_id", productId));
    }

    /** The product names that the list shows. */
    private static List<String> names(ListView list) {
        List<String> names = new ArrayList<>();
        // Only EventItemInfo entries count, so banners and other row types are skipped and index 0
        // is the first product row.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            if (item instanceof EventItemInfo) {
                names.add(((EventItemInfo) item).getProductName());
            }
        }
        return names;
    }

    /** A view of the shown dialog; its own layout sits in the framework's custom panel. */
    private static TextView dialogView(FragmentActivity activity, int id) {
        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("dialog");
        // A dialog fragment tagged "dialog" must be showing. Its views are looked up under
        // android.R.id.custom, where the framework places a custom layout.
        return dialog.getDialog().findViewById(android.R.id.custom).findViewById(id);
    }

    /** Gets a free product from its detail: the price button, then OK on the confirmation. */
    private static FragmentActivity getFree(String productId) throws InterruptedException {
        FragmentActivity activity = detail(productId);
        TextView price = activity.findViewById(R.id.price);
        // The label must read "Free" before the click, so calling this on a paid product fails
        // here instead of starting a purchase.
        assertEquals("Free", price.getText().toString());
        price.performClick();
        idle();
        confirm(activity);
        // Returns the detail activity with the answering alert still shown, so callers can read
        // its message or press its OK.
        return activity;
    }

    /** OK on the confirmation; then waits for the alert that answers it (a download comes between). */
    private static void confirm(FragmentActivity activity) throws InterruptedException {
        // Taken before the press, because the confirmation and the alert that answers it share the
        // "dialog" tag; the wait needs the old fragment to tell them apart.
        Fragment confirmation = activity.getSupportFragmentManager().findFragmentByTag("dialog");
        // button1 is the positive button, here OK.
        dialogView(activity, android.R.id.button1).performClick();
        ScreenSteps.waitFor(() -> {
            Fragment shown = activity.getSupportFragmentManager().findFragmentByTag("dialog");
            // Done only when a JAlertDialogFragment other than the confirmation is shown under the
            // tag.
            return shown instanceof JAlertDialogFragment && shown != confirmation;
        });
    }

    private static File installed(String productId, String name) {
        // A path inside the product's install directory; the tests only check whether it exists.
        return new File(new ProductResourceFiles(RuntimeEnvironment.getApplication(), productId).getFile(), name);
    }

    @Test
    public void homeRankingAndSearchShowTheCatalog() throws Exception {
        FragmentActivity activity = open(MarketActivity.class, new Intent());
        List<String> home = names(activity.findViewById(R.id.list));
        // The first product row on home is the stamp set.
        assertEquals("Fruit stamps", home.get(0));
        assertTrue(home.contains("US holidays") && home.contains("Blue sky theme"));

        // Design, then its ranking: themes and stamps, no calendars.
        activity.findViewById(R.id.design).performClick();
        idle();
        // The ranking is opened after switching to the design category, which is why calendars
        // such as "Moon phases" must be absent.
        activity.findViewById(R.id.ranking).performClick();
        idle();
        List<String> ranking = names(activity.findViewById(R.id.list));
        assertTrue(ranking.contains("Weather stamps") && !ranking.contains("Moon phases"));

        ((MarketListFragment) activity.getSupportFragmentManager().findFragmentById(R.id.container)).onSearch("blue sky");
        idle();
        assertEquals(List.of("Blue sky theme"), names(activity.findViewById(R.id.list)));
    }

    @Test
    public void homeDrawsItsBannersInTheirShape() throws Exception {
        ListView list = open(MarketActivity.class, new Intent()).findViewById(R.id.list);
        View banner = list.getChildAt(0).findViewById(R.id.banner_image);
        // Waits until the banner has been laid out taller than 1 px, which happens only after its
        // image arrives.
        ScreenSteps.waitFor(() -> banner.getHeight() > 1);
        // The store's banners are 320x100 (over https from the content server), fitted to the row's width.
        assertEquals(Math.round(banner.getWidth() * 100f / 320), banner.getHeight());
    }

    @Test
    public void productDetailShowsItsData() throws Exception {
        FragmentActivity activity = detail("theme-sky");
        assertEquals("Blue sky theme", ((TextView) activity.findViewById(R.id.header_title)).getText().toString());
        assertEquals("Sky Works", ((TextView) activity.findViewById(R.id.message_1)).getText().toString());
        assertTrue(((TextView) activity.findViewById(R.id.message_3)).getText().toString().contains("A calm blue theme"));
        assertEquals("(c) 2026 Sky Works", ((TextView) activity.findViewById(R.id.message_4)).getText().toString());
        // The provider's other products.
        LinearLayout others = activity.findViewById(R.id.provider_container);
        // The provider has two other products, and "Moon phases" is listed first.
        assertEquals(2, others.getChildCount());
        assertEquals("Moon phases", ((TextView) others.getChildAt(0).findViewById(R.id.title)).getText().toString());
    }

    @Test
    public void freeThemeIsDownloadedThenApplied() throws Exception {
        FragmentActivity activity = getFree("theme-sky");
        // The download has unpacked before the answering alert shows, so the colour set file is
        // already on disk.
        assertTrue(installed("theme-sky", "colorsets/sky.json").exists());
        assertTrue(dialogView(activity, android.R.id.message).getText().toString().contains("Blue sky theme"));
        // OK on the alert that names the theme applies it and finishes the detail screen.
        dialogView(activity, android.R.id.button1).performClick();
        idle();
        assertEquals("theme-sky", ThemePreferences.getInstance().getThemeProductId());
        assertTrue(activity.isFinishing());
        // Its toolbar link: the event search, which the main toolbar adds by its key.
        assertEquals("search", ThemeManager.getInstance().getController().getActiveSource().createStyleList().getLink(0).getKey());
    }

    /**
     * The applied free theme's links on the month toolbar: search shows the theme's icon, market opens the store home.
     * The theme names no font: its month takes the user's, whose margin sets the day numbers below their grid lines.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void freeThemesToolbarLinksShowTheirIconAndOpenTheStore() throws Exception {
        // OK on the alert that answers the purchase applies the theme before the main screen
        // opens.
        dialogView(getFree("theme-sky"), android.R.id.button1).performClick();
        idle();
        // Called before launch in both tests that open the main screen.
        MainActivityTest.firstRunDone();
        FragmentActivity main = MainActivityTest.launch();
        ((MainFragment) main.getSupportFragmentManager().findFragmentById(R.id.container))
                .onActionEvent(new ActionRequest(ActionRequest.RefillAction.SWITCH_REFILL, ViewType.MONTHLY));
        MainActivityTest.drawFrames(main.getWindow().getDecorView(), 5);
        CalendarView2 month = main.findViewById(R.id.refill_view);
        // Polls until the renderer has built a page for the selected item.
        ScreenSteps.waitFor(() -> ((CalendarRenderer) month.getRefill()).getPage(month.getRefill().getSelectedItem()) != null);
        MonthLayout page = ((CalendarRenderer) month.getRefill()).getPage(month.getRefill().getSelectedItem());
        // 9 dp converted through the page's own metrics, with a tolerance of 0.01 px.
        assertEquals(page.metrics.dpToPx(9f), page.titleOffset, 0.01f);
        JToolbar toolbar = main.findViewById(R.id.toolbar);
        JToolbarButton search = toolbar.findButton(ToolbarAction.SEARCH.value());
        Bitmap drawn = Bitmap.createBitmap(search.getWidth(), search.getHeight(), Bitmap.Config.ARGB_8888);
        // Each poll redraws the button into the same bitmap, so an icon that arrives late is still
        // seen. Success means some pixel matches the centre colour of the theme's search image.
        ScreenSteps.waitFor(() -> {
            search.draw(new Canvas(drawn));
            return shows(drawn, centreOf("theme-sky/theme_res/images/search.png"));
        });
        assertTrue(shows(drawn, centreOf("theme-sky/theme_res/images/search.png")));
        toolbar.findButton(ToolbarAction.MARKET.value()).performClick();
        // The click is checked through the next started activity's class; that activity is not
        // run.
        assertEquals(MarketActivity.class.getName(), Shadows.shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    /** The names of the stamp sets that the picker offers. */
    private static List<String> setNames(Dialog picker) {
        // The set selector's items are ResourceRef values; their names are the set names shown.
        Adapter sources = ((AdapterView<?>) picker.findViewById(R.id.icon_selector)).getAdapter();
        List<String> names = new ArrayList<>();
        for (int i = 0; i < sources.getCount(); i++) {
            names.add(((ResourceRef) sources.getItem(i)).name);
        }
        return names;
    }

    @Test
    public void freeIconSetAppearsInTheIconPicker() throws Exception {
        getFree("stamps-fruit");
        assertTrue(installed("stamps-fruit", "items.json").exists());

        FragmentActivity host = open(MarketActivity.class, new Intent());
        // Opened over a store activity, so the picker lists sets without an event editor.
        DialogHelper.showDialog(host, IconSelectFragment.newInstance(null, 1, null, null));
        idle();
        Dialog picker = ((DialogFragment) host.getSupportFragmentManager().findFragmentByTag("dialog")).getDialog();
        List<String> names = setNames(picker);
        assertTrue(names.toString(), names.contains("Fruit stamps"));
        // Laid out on the screen, the set's button leaves the stamps room.
        View shown = picker.getWindow().getDecorView();
        // Width exactly 480 px and height at most 800 px, so the dialog takes its own wrapped
        // height.
        shown.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.AT_MOST));
        shown.layout(0, 0, 480, shown.getMeasuredHeight());
        // A zero-height grid would mean the set buttons took all the room.
        assertTrue(picker.findViewById(R.id.grid).getHeight() > 0);
        // "All" comes first and shows the set's three icons (beside the app's presets and any set installed before).
        Adapter icons = ((AdapterView<?>) picker.findViewById(R.id.grid)).getAdapter();
        List<String> urls = new ArrayList<>();
        for (int i = 0; i < icons.getCount(); i++) {
            // Only CustomIcon items are collected; the app's presets are other types and are
            // skipped.
            if (icons.getItem(i) instanceof CustomIcon) {
                urls.add(((CustomIcon) icons.getItem(i)).name);
            }
        }
        // The set's three icons are told apart by "/stamps-fruit/" in their names. Icons from a
        // set installed earlier do not match it.
        assertEquals(urls.toString(), 3, urls.stream().filter(url -> url.contains("/stamps-fruit/")).count());
        assertTrue(urls.toString(), urls.stream().anyMatch(url -> url.endsWith("/stamps-fruit/apple.png")));
        // Several stamps to a row.
        shown.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.AT_MOST));
        shown.layout(0, 0, 480, shown.getMeasuredHeight());
        AdapterView<?> grid = picker.findViewById(R.id.grid);
        // The first two cells have the same top, so they share a row, which means at least two
        // columns.
        assertEquals(grid.getChildAt(0).getTop(), grid.getChildAt(1).getTop());
    }

    @Test
    public void webStoreHandsOutAFreeIconSet() throws Exception {
        FragmentActivity activity = open(ProvisionalMarketActivity.class, new Intent());
        WebView page = activity.findViewById(R.id.webview);
        // The web view loaded the configured web store URL with a query string appended.
        assertTrue(Shadows.shadowOf(page).getLastLoadedUrl().startsWith(BuildConfigReader.webStoreUrl + "?"));
        // The page's link calls android.present with the product id.
        ((ProvisionalMarketFragment.JavascriptInterface) Shadows.shadowOf(page).getJavascriptInterface("android")).present("stamps-fruit");
        idle();
        confirm(activity);
        // The alert answering the confirmation shows the app's purchase success message.
        assertEquals(activity.getString(R.string.markets__succeed_purchase), dialogView(activity, android.R.id.message).getText().toString());
        // The product is then recorded among the provisional product ids.
        assertTrue(ProvisionalProductRepository.getProvisionalProductIds(activity).toString().contains("stamps-fruit"));
    }

    /** Whether the picture shows a pixel of the colour. */
    public static boolean shows(Bitmap picture, int colour) {
        // Scans column by column for an exact ARGB match, and returns at the first hit. Scaling or
        // blending that changes every copy of the colour makes the result false.
        for (int x = 0; x < picture.getWidth(); x++) {
            for (int y = 0; y < picture.getHeight(); y++) {
                if (picture.getPixel(x, y) == colour) return true;
            }
        }
        return false;
    }

    /** The centre colour of one of the store's pictures. */
    private static int centreOf(String file) {
        // Reads the picture from the classpath under store/files, next to the Servers class.
        Bitmap picture = BitmapFactory.decodeStream(Servers.class.getResourceAsStream("store/files/" + file));
        // For a 64x64 picture this samples pixel (32, 32).
        return picture.getPixel(picture.getWidth() / 2, picture.getHeight() / 2);
    }

    /** A stamp of the set that the web store handed out: the editor's button draws it, the main screen lists the saved event, and its month draws the stamp. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void aStampFromTheWebStoresSetShowsInTheEditorAndTheSavedEventOnTheMainScreen() throws Exception {
        FragmentActivity store = open(ProvisionalMarketActivity.class, new Intent());
        ((ProvisionalMarketFragment.JavascriptInterface) Shadows.shadowOf((WebView) store.findViewById(R.id.webview)).getJavascriptInterface("android")).present("stamps-fruit");
        idle();
        confirm(store);
        FragmentActivity editor = open(EventEditActivity.class, new Intent());
        ((EditText) editor.findViewById(R.id.title)).setText("Orchard");
        editor.findViewById(R.id.icon).performClick();
        idle();
        Dialog picker = ((DialogFragment) editor.getSupportFragmentManager().findFragmentByTag("dialog")).getDialog();
        // The set is named as the store names it.
        List<String> names = setNames(picker);
        assertTrue(names.toString(), names.contains("Fruit stamps"));
        AdapterView<?> stamps = picker.findViewById(R.id.grid);
        // Every CustomIcon whose name ends in "/apple.png" is clicked.
        for (int i = 0; i < stamps.getCount(); i++) {
            if (stamps.getItemAtPosition(i) instanceof CustomIcon && ((CustomIcon) stamps.getItemAtPosition(i)).name.endsWith("/apple.png")) {
                stamps.performItemClick(null, i, 0);
            }
        }
        // The editor's stamp button draws the apple.
        Bitmap button = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
        // The stamp button's background is the drawable that shows the chosen stamp; it is drawn
        // at 100x100.
        Drawable stamp = editor.findViewById(R.id.icon).getBackground();
        stamp.setBounds(0, 0, 100, 100);
        ScreenSteps.waitFor(() -> {
            stamp.draw(new Canvas(button));
            return shows(button, centreOf("stamps-fruit/apple.png"));
        });
        assertTrue(shows(button, centreOf("stamps-fruit/apple.png")));
        editor.findViewById(R.id.create).performClick();
        // The create button saves the event, and the editor finishes once the save is done.
        ScreenSteps.waitFor(editor::isFinishing);
        // The main screen's day list shows the saved event.
        MainActivityTest.firstRunDone();
        FragmentActivity launched = MainActivityTest.launch();
        View main = launched.getWindow().getDecorView();
        MainActivityTest.drawFrames(main, 5);
        // Its row shows the stamp beside the title, at the list rows' icon size.
        View title = ScreenSteps.find(main, "Orchard");
        View stamped = ((View) title.getParent()).findViewById(R.id.icon);
        int[] at = new int[2], titleAt = new int[2];
        stamped.getLocationInWindow(at);
        title.getLocationInWindow(titleAt);
        // 32x32 px is the list rows' icon size.
        assertTrue(stamped.isShown() && stamped.getWidth() == 32 && stamped.getHeight() == 32);
        // The stamp ends at or before the title's left edge, and its top lies above the title's
        // bottom, so it sits beside the title in the same row.
        assertTrue(at[0] + stamped.getWidth() <= titleAt[0] && at[1] < titleAt[1] + title.getHeight());
        // The month view's draw passes the stamped day: it draws the apple on it.
        ((MainFragment) launched.getSupportFragmentManager().findFragmentById(R.id.container))
                .onActionEvent(new ActionRequest(ActionRequest.RefillAction.SWITCH_REFILL, ViewType.MONTHLY));
        MainActivityTest.drawFrames(main, 5);
        View month = main.findViewById(R.id.refill_view);
        Bitmap drawn = Bitmap.createBitmap(month.getWidth(), month.getHeight(), Bitmap.Config.ARGB_8888);
        ScreenSteps.waitFor(() -> {
            month.draw(new Canvas(drawn));
            return shows(drawn, centreOf("stamps-fruit/apple.png"));
        });
        assertTrue(shows(drawn, centreOf("stamps-fruit/apple.png")));
    }

    @Test
    public void paidProductEndsUnpaid() throws Exception {
        FragmentActivity activity = detail("theme-forest");
        TextView price = activity.findViewById(R.id.price);
        // The label shows the paid price, so pressing it starts the paid flow.
        assertEquals("240 yen", price.getText().toString());
        price.performClick();
        // Signed out: the login choice opens first and carries the product on to billing.
        Intent next = Shadows.shadowOf(activity).getNextStartedActivity();
        assertEquals(CommandSelectActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("theme-forest", next.getStringExtra("product_id"));
        // Going on without an account lists the carriers that sell it; choosing one buys nothing.
        Shadows.shadowOf(activity).receiveResult(next, Activity.RESULT_OK, new Intent().putExtra("select_command_id", 2)
                .putExtra("product_id", "theme-forest").putExtra("selling_type", 0));
        idle();
        BillingServiceSelectFragment services = null;
        // Keeps the last BillingServiceSelectFragment found. If there is none, services stays null
        // and the next line fails.
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            services = f instanceof BillingServiceSelectFragment ? (BillingServiceSelectFragment) f : services;
        }
        LinearLayout carriers = services.getDialog().findViewById(R.id.container);
        // The first carrier row is checked by its shown name, then chosen.
        assertEquals("au", ((TextView) carriers.getChildAt(0).findViewById(R.id.service_name)).getText().toString());
        carriers.getChildAt(0).performClick();
        idle();
        // The alert reports that nothing was purchased.
        assertEquals(activity.getString(R.string.billings__error_message_do_not_purchase), dialogView(activity, android.R.id.message).getText().toString());
        // No file of the paid theme is installed.
        assertFalse(installed("theme-forest", "package.json").exists());
    }

    /** Gets the free calendar from its detail, running the download that the grant waits for. */
    private static FragmentActivity subscribe(String productId) throws InterruptedException {
        FragmentActivity activity = detail(productId);
        activity.findViewById(R.id.price).performClick();
        idle();
        dialogView(activity, android.R.id.button1).performClick();
        // Unlike getFree, runs the sync jobs until the answering alert shows, because the calendar
        // is granted only after its download.
        ScreenSteps.runSyncJobs(() -> activity.getSupportFragmentManager().findFragmentByTag("dialog") instanceof JAlertDialogFragment);
        return activity;
    }

    @Test
    public void freeCalendarIsSubscribedAndStored() throws Exception {
        FragmentActivity activity = subscribe("cal-holidays");
        assertEquals("US holidays was added.", dialogView(activity, android.R.id.message).getText().toString());
        // The stored calendar, found by its sync id, carries the store's product id.
        assertEquals("cal-holidays", CalendarQuery.getCalendarBySyncId(activity, "holidays-us").productId);
    }

    @Test
    public void releasedCalendarLeavesTheApp() throws Exception {
        subscribe("cal-holidays");
        FragmentActivity activity = detail("cal-holidays");
        TextView price = activity.findViewById(R.id.price);
        // Once subscribed, the price button offers the rescission label instead of a price.
        assertEquals(activity.getString(R.string.rescission), price.getText().toString());
        price.performClick();
        idle();
        dialogView(activity, android.R.id.button1).performClick();
        // Releasing also waits on sync jobs, until the alert's message mentions "released".
        ScreenSteps.runSyncJobs(() -> dialogView(activity, android.R.id.message).getText().toString().contains("released"));
        assertEquals("US holidays was released.", dialogView(activity, android.R.id.message).getText().toString());
        // The calendar's row is gone from the database.
        assertEquals(null, CalendarQuery.getCalendarBySyncId(activity, "holidays-us"));
        // A freshly opened detail offers the calendar as free again.
        assertEquals("Free", ((TextView) detail("cal-holidays").findViewById(R.id.price)).getText().toString());
    }

    @Test
    public void theCalendarSideMenuSearchesTheCalendarMarket() throws Exception {
        MainActivityTest.firstRunDone();
        FragmentActivity main = MainActivityTest.launch();
        ((MainFragment) main.getSupportFragmentManager().findFragmentById(R.id.container))
                .onActionEvent(new ActionRequest(ActionRequest.RefillAction.SHOW_SIDEMENU, MenuPosition.CALENDAR));
        idle();
        AdapterView<?> rows = ((SideListView) main.findViewById(R.id.left_menu_list)).getWrappedList();
        int search = -1;
        for (int i = 0; i < rows.getCount(); i++) {
            Object row = rows.getItemAtPosition(i);
            // Picks the RecommendValue row with that recommendation id. The last match wins, and
            // search stays -1 if no row matches.
            search = row instanceof RecommendValue && "@@@@@calendar_search@@@@@".equals(((RecommendValue) row).recommendationId) ? i : search;
        }
        rows.performItemClick(null, search, 0);
        Intent market = Shadows.shadowOf(main).getNextStartedActivity();
        assertEquals(MarketActivity.class.getName(), market.getComponent().getClassName());
        // The store opens in the calendar category, passed under "arg_view_type".
        assertEquals(MarketCategory.CALENDAR.value(), market.getStringExtra("arg_view_type"));
    }
}
