package app.util;

/**
 * The app's build settings: debug flags, provider authorities, intent actions, and the servers
 * the app talks to with their timeouts.
 *
 * Every server points at this machine (the loopback address): the main API server listens on
 * port 18080 (auth, calendar, market and quatefen calendar APIs, told apart by path prefix), the
 * storage server on 18081 and the content server on 18082. Hosts that a request builder takes
 * without a separate port carry the port in the host ("127.0.0.1:18080"); that is also the form
 * Uri.getAuthority() returns, which ContentImageCopier compares against.
 */
public final class BuildConfigReader {

    /** Debug logging and checks. */
    public static final boolean debug = false;
    /** Same flag, as read by the cache classes. */
    public static final boolean DEBUG = debug;

    /** Loopback address of the local servers. */
    private static final String LOCAL_HOST = "127.0.0.1";
    /** Main API server (host:port). */
    private static final String API_HOST = LOCAL_HOST + ":18080";

    // Content provider authorities, all under the package com.quatefen.agenda.
    /** Main data provider (QuatefenContract). */
    public static final String providerAuthorityQuatefen = "com.quatefen.agenda.provider";
    /** Provider that sync adapters write through (SyncProvider). */
    public static final String providerAuthority = "com.quatefen.agenda.provider.sync";
    /** Authority that the sync DAOs force onto every URI: the sync provider's. */
    public static final String AUTHORITY = providerAuthority;
    /** Internal provider (design settings, caches). */
    public static final String providerAuthorityInternal = "com.quatefen.agenda.provider.internal";
    /** Shared preferences provider. */
    public static final String providerAuthorityPreferences = "com.quatefen.agenda.provider.preferences";
    /** File provider that hands event attachments to viewer apps (androidx FileProvider). */
    public static final String providerAuthorityFile = "com.quatefen.agenda.fileprovider";

    /** Intent action of an event reminder alert. */
    public static final String actionEventReminder = "com.quatefen.agenda.action.EVENT_REMINDER";

    // Auth (OAuth2) server
    public static final String apiAuthScheme = "https";
    public static final String apiAuthHost = LOCAL_HOST;
    /** Null leaves the URL's port unset. */
    public static final Integer apiAuthPort = 18080;
    public static final String apiAuthPathPrefix = "/auth";
    public static final String apiAuthPathGrant = "/v2/oauth2/token";
    public static final String apiAuthClientId = "quatefen-agenda";
    /** The client secret is joined from these five parts (local server's secret). */
    public static final String apiAuthClientSecretLake = "lake";
    public static final String apiAuthClientSecretRiver = "river";
    public static final String apiAuthClientSecretSea = "sea";
    public static final String apiAuthClientSecretPond = "pond";
    public static final String apiAuthClientSecretSky = "sky";
    /** Web pages of the account server. */
    public static final String forgotPasswordUrl = "https://" + API_HOST + "/auth/password/forgot";
    public static final String newQuatefenAccountUrl = "https://" + API_HOST + "/auth/signup";

    // Calendar (cloud sync) API
    public static final String calendarApiScheme = "https";
    public static final String calendarApiHost = API_HOST;
    public static final String calendarApiPathPrefix = "/calendar";

    // Quatefen calendar API (devices, quick share)
    public static final String quatefenCalendarApiScheme = "https";
    public static final String quatefenCalendarApiHost = API_HOST;
    public static final String quatefenCalendarApiPathPrefix = "/quatefen";

    // Market API (billing, products, search)
    public static final String marketApiScheme = "https";
    public static final String marketApiHost = API_HOST;
    public static final String marketApiPathPrefix = "/market";

    // Storage server (photos and files)
    public static final String quatefenStorageApiHost = LOCAL_HOST + ":18081";
    public static final String storageApiUrl = "https://" + quatefenStorageApiHost + "/storage";

    // Content server (preset icons and other downloadable content)
    public static final String quatefenContentApiHost = LOCAL_HOST + ":18082";
    /** A preset icon's URL is this prefix followed by the icon's id. */
    public static final String quatefenContentPresetIconUrl = "https://" + quatefenContentApiHost + "/content/preseticons/";

    // Payment API (premium status, billing products, Google Play orders)
    public static final String payApiScheme = "https";
    public static final String payApiHost = API_HOST;
    public static final String payApiPathPrefix = "/pay";

    // Carrier billing web pages (billing and cancellation, opened in a browser)
    public static final String billingWebScheme = "https";
    public static final String billingWebHost = API_HOST;
    public static final String billingWebPathPrefix = "/billing";

    // Product download server (yearly products' metadata and content), on the content server
    public static final String downloadApiScheme = "https";
    public static final String downloadApiHost = quatefenContentApiHost;
    public static final String downloadApiPathPrefix = "/product";

    // Device ID (UUID) server
    public static final String uuidApiScheme = "https";
    public static final String uuidApiHost = API_HOST;
    public static final String uuidApiPathPrefix = "/ids";
    /** Web server that links a UUID to a user. */
    public static final String webApiScheme = "https";
    public static final String webApiHost = API_HOST;
    public static final String webApiPathPrefix = "/www";

    // Store web pages, loaded in a WebView
    /** Premium page and its purchase check (PremiumFragment). */
    public static final String premiumPageUrl = "https://" + API_HOST + "/premium/premium.php";
    public static final String premiumChoiceCheckUrl = "https://" + API_HOST + "/premium/choice_chk.php";
    /** Web store (ProvisionalMarketFragment). */
    public static final String webStoreUrl = "https://" + API_HOST + "/store/";

    // Event search server
    public static final String eventSearchApiScheme = "https";
    public static final String eventSearchApiHost = API_HOST;
    public static final String eventSearchApiPathPrefix = "/event-search";

    // Remote configuration: the settings the app receives at start (SettingsSync) and the event
    // action definitions (EventActionManager)
    public static final String remoteSettingsUrl = "https://" + API_HOST + "/config/settings";
    public static final String eventActionUrl = "https://" + API_HOST + "/config/event-actions";

    // Web hosts of the jobs (fixed addresses in the app), on the main server under /web
    /** The spots' news feed (SeltatoRssRepository). */
    public static final String spotNewsFeedUrl = "https://" + API_HOST + "/web/news/news_rss.xml";
    /** The account edit page (AccountManagementActivity). */
    public static final String accountEditUrl = "https://" + API_HOST + "/web/account/edit";
    /** The request form's server (UserRequestFormFragment). */
    public static final String inquiryApiScheme = "https";
    public static final String inquiryApiHost = API_HOST;
    public static final String inquiryApiPathPrefix = "/web/api";

    // Cloud service request defaults
    /** Connect timeout (milliseconds). */
    public static final int cloudServiceDefaultConnTimeout = 15000;
    /** Read timeout, and the time a caller waits for a sync request (milliseconds). */
    public static final int cloudServiceDefaultReadTimeout = 30000;
    public static final int CLOUD_SERVICE_DEFAULT_READ_TIMEOUT = cloudServiceDefaultReadTimeout;
    /** Number of retries of a request. */
    public static final int cloudServiceDefaultRetry = 3;
    /** Number of items fetched per page. */
    public static final int cloudServiceDefaultFetchLimit = 100;
    /** Time a caller waits for a calendar sync (milliseconds). */
    public static final int SYNC_OPTION = cloudServiceDefaultReadTimeout;

    private BuildConfigReader() {
    }
}
