/*
 * Sets up the app's singletons for each process and then picks the visual theme for the main
 * calendar. onCreate does full, partly parallel setup in the main process, a smaller synchronous
 * setup in the widget process, and only authentication in any other process. The theme methods
 * share one shape. Each stores the chosen product for the main calendar, clears ThemeManager's
 * sources and fallbacks, and loads a brand, preset or calendar theme. It then fills in any colour
 * set or font that source lacks from preferences. Account and purchase answers are cached under a
 * lock on the class until clearPurchaseCache runs.
 */
package com.quatefen.open;

import app.account.BrandId;
import app.account.StringListSource;
import action.EventActionManager;
import agreement.AppUtils;
import agreement.CacheInfoStore;
import agreement.ParallelAsyncTask;
import agreement.PresetIconLoader;
import agreement.PresetIconRegistry;
import agreement.PresetResourceFiles;
import agreement.ProductResourceFiles;
import agreement.StorageFiles;
import agreement.ThemePresetLoader;
import app.analytics.AnalyticsHelper;
import app.analytics.FirebaseTracker;
import app.analytics.FlurryTracker;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.os.IBinder;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;
import app.astro.BitmapCache;
import app.astro.EventDisplayUtils;
import app.astro.ImageLoader;
import billing.BillingDispatcher;
import billing.PremiumManager;
import calendarsync.CalendarEventUtils;
import com.quatefen.open.appwidget.QuatefenWidgetService;
import com.quatefen.open.billing.ProductBillingHandler;
import com.quatefen.open.billing.ProductDto;
import com.quatefen.open.billing.ProvisionalProductDto;
import com.quatefen.open.db.InternalContract;
import com.quatefen.open.define.CalendarId;
import com.quatefen.open.eventcalendar.EventCalendarUtil;
import com.quatefen.open.service.IImageService;
import com.quatefen.open.service.QuatefenHeavyService;
import com.quatefen.open.service.data.image.Size;
import com.quatefen.sdk_db.QuatefenContract;
import country.CountryLists;
import crash.CrashReporter;
import db.CalendarStoreType;
import db.ColorSetType;
import db.IconSetType;
import app.display.settings.SettingsInitializer;
import app.eventview.EventAdapter;
import app.eventview.WeatherAwareEventAdapter;
import feature.PlatformFeature;
import app.filedownload.FileDownloader;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import lock.LockManager;
import calendar.model.EventSource;
import monitor.ErrorMonitor;
import app.prefs.GeneralPreferences;
import app.prefs.ThemePreferences;
import app.theme.LightCalendarFactory;
import product.ThemeProductInfo;
import app.calendar.query.CalendarQuery;
import app.calendar.query.CalendarSetHelper;
import app.calendar.query.ProvisionalProductRepository;
import app.calendar.query.PurchaseProductSync;
import settings.SettingsStore;
import settings.SettingsSync;
import app.theme.CalendarSource;
import app.theme.ColorSetEntry;
import app.theme.ColorSetRegistry;
import app.theme.FontInfo;
import app.theme.FontManager;
import app.theme.ThemeInfo;
import app.theme.ThemeManager;
import app.util.AuthManager;
import app.util.BuildConfigReader;
import app.util.CompareUtils;
import app.util.PreferenceOperations;
import app.util.ProviderPreferences;
import app.util.Size2;
import app.util.StringUtils;
import app.util.TimeLogger;
import static app.util.AppUtils.installCurrentThreadHandler;
import static app.util.AppUtils.pickResolveInfo;
import static app.util.AppUtils.runInParallel;
import com.fasterxml.jackson.databind.JsonNode;
import json.JsonConverter;
import http.HttpTransportFactory;

public class QuatefenApplication extends BaseHiltApplication {
    /** Debug tag */
    private static final String TAG = QuatefenApplication.class.getSimpleName();
    /** アプリインスタンス */
    private static QuatefenApplication instance = null;

    /** 補助ライブラリ連携 */
    private PlatformFeature initializer;

    /**
     * Account lookup behind hasAccount, getAccountName and isPurchased. It stays null until
     * onCreate assigns it, so those methods must not be called before then.
     */
    private StringListSource accountManager = null;
    /**
     * Purchase answers per brand. Each entry is written once under the class lock and kept until
     * clearPurchaseCache empties the map.
     */
    private final Map<BrandId, Boolean> purchasedProducts = new HashMap<BrandId, Boolean>();
    /**
     * Null means the account source has not been asked yet. hasAccount fills it once and
     * clearPurchaseCache resets it.
     */
    private Boolean cachedLoggedIn = null;
    private String cachedAccountName = null;
    /**
     * One PreferenceBackend per preferences name, so repeated getSharedPreferences calls with the
     * same name share one backend.
     */
    private final Map<String, ProviderPreferences.PreferenceBackend> sharedPreferencesCache = Collections.synchronizedMap(new HashMap<String, ProviderPreferences.PreferenceBackend>());

    /**
     * The static instance is set here, not in onCreate, so getInstance already returns this object
     * while onCreate runs. Timing also starts before any setup.
     */
    public QuatefenApplication() {
        TimeLogger.markStart();
        instance = this;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        TimeLogger.logMessage("start");

        // クラッシュレポートの設定
        CrashReporter.install(this);
        installCurrentThreadHandler(this);

        // Must come before any hasAccount, getAccountName or isPurchased call, because those read
        // accountManager without a null check.
        accountManager = new CooperationAccountLookup(this);
        // General preferences are loaded early because later steps read from them, including the
        // main calendar id used by the background task and the widget branch.
        GeneralPreferences.getInstance().init(this);
        initLibraries();
        LockManager.getInstance().init(this);
        TimeLogger.logMessage("app init 0");

        // Analytics and Firebase are set up in every process; only Flurry, a few lines below, is
        // limited to the main process.
        AnalyticsHelper.getInstance().init(this);
        FirebaseTracker.getInstance().init(this);

        // Settings storage and settings sync exist only in the main process. The next check
        // repeats the same test for Flurry.
        if(AppUtils.isRunningInMainProcess(this)) {
            SettingsStore.getInstance().init(this);
            SettingsSync.getInstance().init(this);
        }

        if (AppUtils.isRunningInMainProcess(this)) {
            FlurryTracker.getInstance().init(this);
        }
        // The error monitor and country lists are set up in every process.
        ErrorMonitor.getInstance().init(this);
        CountryLists.getInstance().init(this);

        // Theme preferences must be ready before ThemeManager's light init, which runs on this
        // thread. Its heavy resources load later, in a parallel task or in the widget branch.
        ThemePreferences.getInstance().init(this);
        ThemeManager.getInstance().init(this, false);
        // The event calendar utility is set up in every process before the process-specific
        // branch.
        EventCalendarUtil.getInstance().initialize(this);

        // 重い初期化をバックグラウンドで並列実行する
        if(AppUtils.isRunningInMainProcess(this)) {
            // Computed once on this thread. It is true while the consent_of_user preference is
            // false or unset, and it makes the design task re-save the stored colour set and text
            // font.
            final boolean reloadConsent = !GeneralPreferences.getInstance().getBooleanDefault("consent_of_user", false);
            // One loader instance serves the image task. It reads the image service through the
            // field that imageServiceConnection fills, so it works both before and after the bind
            // completes.
            final ImageServiceBitmapLoader imageLoader = new ImageServiceBitmapLoader();
            final QuatefenApplication app = this;
            // Five groups of setup are handed to runInParallel with a tag and a label: image and
            // file loading, authentication, design, preset icons with billing handlers, and event
            // managers.
            runInParallel(TAG, TAG+"#onCreate:standard", new Runnable[] {
                new Runnable() {
                    @Override
                    public void run() {
                        // イメージローダー
                        TimeLogger.logMessage("app init 1");
                        // The image loader and the file downloader each get their own
                        // CacheInfoStore and credential store. Decoding goes through the image
                        // service loader created above.
                        ImageLoader.getInstance().init(app, new CacheInfoStore().init(app));
                        ImageLoader.getInstance().setStorage(new CooperationCredentialStore(app, HttpTransportFactory.create(), new JsonConverter()));
                        ImageLoader.getInstance().setDownloader(new ContentImageCopier());
                        ImageLoader.getInstance().setBitmapLoader(imageLoader);
                        TimeLogger.logMessage("app init 1.5");
                        BitmapCache.getInstance().init(app);
                        // ファイルダウンローダー
                        TimeLogger.logMessage("app init 2");
                        FileDownloader.getInstance().init(app, new CacheInfoStore().init(app));
                        FileDownloader.getInstance().setConfig(new CooperationCredentialStore(app, HttpTransportFactory.create(), new JsonConverter()));
                    }
                },
                new Runnable() {
                    @Override
                    public void run() {
                        // 認証
                        TimeLogger.logMessage("app init 3");
                        AuthManager.getInstance().init(app);
                    }
                },
                new Runnable() {
                    @Override
                    public void run() {
                        // デザイン
                        TimeLogger.logMessage("app init 4");
                        // Heavy theme resources load here, after the light ThemeManager init done
                        // earlier. ThemePresetLoader comes next; applyCalendarState depends on it
                        // when it looks up preset themes.
                        ThemeManager.getInstance().initHeavyResources(app);
                        TimeLogger.logMessage("app init 4.5");
                        ThemePresetLoader.getInstance().init(app);

                        TimeLogger.logMessage("app init 5");
                        // The current colour set and text font are saved again with the second
                        // argument true, but only while consent is not yet recorded. Null entries
                        // are skipped.
                        if(reloadConsent) {
                            ColorSetEntry colorSetEntry = ThemePreferences.getInstance().getColorSet();
                            if(colorSetEntry != null) {
                                ThemePreferences.getInstance().setColorSet(colorSetEntry, true);
                            }
                            FontInfo fontInfo = ThemePreferences.getInstance().getTextFont();
                            if(fontInfo != null) {
                                ThemePreferences.getInstance().setTextFont(fontInfo, true);
                            }
                        }
                    }
                },
                new Runnable() {
                    @Override
                    public void run() {
                        // プリセットアイコン
                        TimeLogger.logMessage("app init 6");
                        PresetIconLoader.getInstance().init(app);
                        PresetIconRegistry.getInstance().init(app);
                        TimeLogger.logMessage("app init 7");
                        // The resolver chain takes the loader first and then the registry, so both
                        // must be initialised before this call, as the lines above do.
                        EventDisplayUtils.setPresetIconResolver(new EventDisplayUtils.PresetIconChain(new EventDisplayUtils.PresetIconResolver[] {PresetIconLoader.getInstance(), PresetIconRegistry.getInstance()}));

                        TimeLogger.logMessage("app init 8");
                        // Both the product handler and the premium manager register with the
                        // shared billing dispatcher.
                        BillingDispatcher.getInstance().register(ProductBillingHandler.getInstance());
                        BillingDispatcher.getInstance().register(PremiumManager.getInstance());
                    }
                },
                new Runnable() {
                    @Override
                    public void run() {
                        TimeLogger.logMessage("app init 9");
                        // Every manager gets an EventAdapter for EVENTS and a provider that
                        // combines the Google and local loaders, with its cache disabled. TIMEVIEW
                        // additionally gets weather-aware adapters for QUATEFEN_EVENTS and
                        // QUATEFEN_WEATHER.
                        for(EventManager eventManager : EventManager.getAllInstances()) {
                            eventManager.registerPlugin(EventSource.EVENTS.value(), new EventAdapter());
                            CompositeEventProvider eventProvider = new CompositeEventProvider(app,
                                    new GoogleEventLoader(app),
                                    new EventLoader(app));
                            eventManager.newConfig().setDataSource(eventProvider).setCacheEnabled(false).apply();
                            eventManager.setVisibilityFlag(true);
                        }
                        EventManager.getInstance(EventManager.ManagerType.TIMEVIEW).registerPlugin(EventSource.QUATEFEN_EVENTS.value(), new WeatherAwareEventAdapter());
                        EventManager.getInstance(EventManager.ManagerType.TIMEVIEW).registerPlugin(EventSource.QUATEFEN_WEATHER.value(), new WeatherAwareEventAdapter());
                    }
                },
            });

            // Runs off the main thread. It re-applies the stored main calendar id; because the
            // argument equals the stored value, the Google id, visibility and stored id stay as
            // they are, and only the theme is picked again. It then sends FULL_REFRESH to the
            // agenda package.
            new ParallelAsyncTask<Void, Void, Void>(){
                @Override
                protected Void doInBackground(Void... params) {
                    TimeLogger.logMessage("app init D1");
                    // メインカレンダーの状態を適用
                    CalendarId id = GeneralPreferences.getInstance().getMainCalendarId();
                    applyCalendarState(id);
                    // データ更新
                    QuatefenApplication.getInstance().broadcastToAgenda(new Intent("com.quatefen.open.action.FULL_REFRESH"));
                    return null;
                }
            }.execute();
            // サービスのバインド
            bindService(findImageServiceIntent(), this.imageServiceConnection, Context.BIND_AUTO_CREATE);

            // The receiver is registered only in the main process, which matches the unregister in
            // onTerminate.
            registerReceiver(AgendaReceivers.receiver(), AgendaReceivers.intentFilter());

            QuatefenHeavyService.scheduleExpiredCacheCleanup(this);
            EventActionManager.getInstance().init(this);

        } else if(AppUtils.isWidgetProcessRunning(this)) {
            // ウィジェットプロセスに必要な初期化を実施
            final ImageServiceBitmapLoader imageLoader = new ImageServiceBitmapLoader();
            // The widget process repeats the main process's image, file, auth, design and preset
            // icon setup, but in sequence on this thread. It skips the billing handlers and the
            // consent re-save, and it configures only the WIDGET event manager.
            ImageLoader.getInstance().init(this, new CacheInfoStore().init(this));
            ImageLoader.getInstance().setStorage(new CooperationCredentialStore(this, HttpTransportFactory.create(), new JsonConverter()));
            ImageLoader.getInstance().setDownloader(new ContentImageCopier());
            ImageLoader.getInstance().setBitmapLoader(imageLoader);
            BitmapCache.getInstance().init(this);
            FileDownloader.getInstance().init(this, new CacheInfoStore().init(this));
            FileDownloader.getInstance().setConfig(new CooperationCredentialStore(this, HttpTransportFactory.create(), new JsonConverter()));
            AuthManager.getInstance().init(this);
            ThemeManager.getInstance().initHeavyResources(this);
            ThemePresetLoader.getInstance().init(this);
            PresetIconLoader.getInstance().init(this);
            PresetIconRegistry.getInstance().init(this);
            EventDisplayUtils.setPresetIconResolver(new EventDisplayUtils.PresetIconChain(new EventDisplayUtils.PresetIconResolver[] {PresetIconLoader.getInstance(), PresetIconRegistry.getInstance()}));
            EventManager eventManager = EventManager.getInstance(EventManager.ManagerType.WIDGET);
            eventManager.registerPlugin(EventSource.EVENTS.value(), new EventAdapter());
            // Here the provider and both loaders receive the WIDGET manager type, unlike the
            // main-process loop, which uses the plain constructors.
            CompositeEventProvider eventProvider = new CompositeEventProvider(this, EventManager.ManagerType.WIDGET,
                    new GoogleEventLoader(this, EventManager.ManagerType.WIDGET),
                    new EventLoader(this, EventManager.ManagerType.WIDGET));
            eventManager.newConfig().setDataSource(eventProvider).setCacheEnabled(false).apply();
            eventManager.setVisibilityFlag(true);
            // Applied synchronously, so the widget process has its theme chosen before onCreate
            // returns. This branch sends no refresh broadcast.
            applyCalendarState(GeneralPreferences.getInstance().getMainCalendarId());
        } else {
            // Any other process needs only authentication.
            AuthManager.getInstance().init(this);
        }
        TimeLogger.logMessage("end");
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
        // Only the main process registered the receiver and bound the image service, so only it
        // undoes them.
        if(AppUtils.isRunningInMainProcess(this)) {
            unregisterReceiver(AgendaReceivers.receiver());
            unbindService(imageServiceConnection);
        }
    }

    /** Whether the active theme source (a brand or calendar theme) brings its own colour set. */
    private static boolean isColorSetApplied() {
        CalendarSource source = ThemeManager.getInstance().getController().getActiveSource();
        return source != null && source.isAvailable() && source.hasColorSet();
    }

    /** Whether the active theme source brings its own font. */
    private static boolean isFontApplied() {
        CalendarSource source = ThemeManager.getInstance().getController().getActiveSource();
        return source != null && source.isAvailable() && source.hasFont();
    }

    /**
     *  ProvisionalProductからブランド・テーマを適用します
     */
    public void applyProvisionalProduct(final ProvisionalProductDto provisionalProduct) {
        // A null product gives applyProduct a null id, which clears the brand. Otherwise the
        // provider name is used as the display name and productSave as the url.
        applyProduct(provisionalProduct == null ? null : provisionalProduct.productId,
                provisionalProduct == null || provisionalProduct.display == null ? null : provisionalProduct.display.providerName,
                provisionalProduct == null ? null : provisionalProduct.productSave);
    }

    public void applyProvisionalPurchase(final InternalContract.ProvisionalPurchaseProduct dto) {
        // A null dto clears the brand; otherwise its product id picks the brand.
        applyProduct(dto == null ? null : dto.productId,
                dto == null ? null : dto.orderId,
                dto == null ? null : dto.productCode);
    }

    public void applyPurchaseProduct(final InternalContract.PurchaseProduct dto) {
        // A null dto clears the brand; otherwise its product id picks the brand.
        applyProduct(dto == null ? null : dto.productId,
                dto == null ? null : dto.receiptData,
                dto == null ? null : dto.title);
    }

    /**
     *  ProductからブランドIDを適用します
     * @param productId プロダクトID。nullでブランド解除
     */
    public void applyProduct(final String productId, final String displayName, final String url) {
        // Stores the product for the current main calendar, or null when the id is null or empty.
        // It then clears every theme source and fallback, so nothing from the previous theme
        // survives.
        CalendarId mainCalendarId = GeneralPreferences.getInstance().getMainCalendarId();
        ThemePreferences.getInstance().setThemeProduct(mainCalendarId,
                TextUtils.isEmpty(productId) ? null: productId);
        ThemeManager.getInstance().clearSources();
        ThemeManager.getInstance().clearFallbackTheme();
        ThemeManager.getInstance().clearFallbackFont();

        boolean colorApplied = false, fontApplied = false;
        // With a product id, both flags start true, meaning the brand is expected to carry colours
        // and a font. An anonymous ThemeInfo with no calendar supplies the id, name and url, and
        // ProductResourceFiles reads that product's resources.
        if(!TextUtils.isEmpty(productId)) {
            // メインカレンダーのブランド設定がある
            colorApplied = true;
            fontApplied = true;
            ThemeManager.getInstance().loadTheme(new ThemeInfo() {
                @Override
                public QuatefenContract.Calendar getCalendar() {
                    return null;
                }

                @Override
                public String getProductId() {
                    return productId;
                }

                @Override
                public String getName() {
                    // Uses the product id when no display name is given. For example, a null name
                    // with id p1 yields p1.
                    return !TextUtils.isEmpty(displayName) ? displayName : productId;
                }

                @Override
                public String getUrl() {
                    return url;
                }
            }, new LightCalendarFactory(), new ProductResourceFiles(this, productId));
        }

        // 未適用ならそのままノンブランドの設定を適用
        if(!colorApplied || !isColorSetApplied()) {
            if(colorApplied) {
                String colorSetType = ThemePreferences.getInstance().getScopedString("active_color_set_type", null);
                String colorSetId = ThemePreferences.getInstance().getScopedString("active_color_set_id", null);
                // If the scoped keys match no registry entry, no colour fallback is set.
                ColorSetEntry entry = ColorSetRegistry.getInstance().findEntry(ColorSetType.valueOfSelf(colorSetType), colorSetId);
                if(entry != null) {
                    ThemeManager.getInstance().setFallbackTheme(entry.loadTheme(this));
                }
            } else {
                ColorSetEntry colorSetEntry = ThemePreferences.getInstance().getColorSet();
                if(colorSetEntry != null) {
                    ThemeManager.getInstance().setFallbackTheme(colorSetEntry.loadTheme(this));
                }
            }
        }
        // Fonts follow the same rule as color sets. The scoped active_text_font_* keys are used
        // with a brand and the stored text font without one, or when the brand has none saved.
        // IconSetType is what parses the font type.
        if(!fontApplied || !isFontApplied()) {
            if(fontApplied) {
                String fontType = ThemePreferences.getInstance().getScopedString("active_text_font_type", null);
                String fontId = ThemePreferences.getInstance().getScopedString("active_text_font_id", null);
                FontInfo fontInfo = FontManager.getInstance().findFont(IconSetType.valueOfSelf(fontType), fontId);
                // If the scoped font is not found, the stored text font is tried next.
                if(fontInfo == null) fontInfo = ThemePreferences.getInstance().getTextFont();
                if(fontInfo != null) {
                    ThemeManager.getInstance().setFallbackFont(fontInfo);
                }
            } else {
                FontInfo fontInfo = ThemePreferences.getInstance().getTextFont();
                if(fontInfo != null) {
                    ThemeManager.getInstance().setFallbackFont(fontInfo);
                }
            }
        }
    }

    /**
     * 購入済みプロダクトキャッシュを消去します
     */
    public void clearPurchaseCache() {
        // Clears all three caches under the same class lock the lookups use, so the next
        // hasAccount, isPurchased or getAccountName asks the account source again.
        synchronized (QuatefenApplication.class) {
            this.purchasedProducts.clear();
            this.cachedLoggedIn = null;
            this.cachedAccountName = null;
        }
    }

    /**
     * Holds the image service proxy while the service is bound and resets it to null on
     * disconnect. The loader methods then fall back to in-process decoding.
     */
    private ServiceConnection imageServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            imageService = IImageService.ImageServiceStub.asInterface(service);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            imageService = null;
        }
    };

    private Intent findImageServiceIntent() {
        // The service is found through an implicit intent whose action is IImageService's class
        // name. pickResolveInfo chooses one match, and the intent is made explicit with that class
        // in this package. The method returns null when nothing matches.
        final Intent implicitIntent = new Intent(IImageService.class.getName());
        ResolveInfo resolveInfo = pickResolveInfo(this, this.getPackageManager().queryIntentServices(implicitIntent, PackageManager.GET_SERVICES));
        if(resolveInfo == null) {
            return null;
        } else {
            String className = resolveInfo.serviceInfo.name;
            implicitIntent.setComponent(new ComponentName(this, className));
            return implicitIntent;
        }
    }

    /**
     * Written by imageServiceConnection and read by the loader; it is null while the service is
     * not bound.
     */
    private IImageService imageService = null;

    /**
     * Prefers the bound image service and uses the default loader when the service is absent or
     * the remote call throws RemoteException. The bitmap config crosses the binder as its enum
     * ordinal.
     */
    private class ImageServiceBitmapLoader extends ImageLoader.DefaultBitmapLoader {
        private final String tag = ImageServiceBitmapLoader.class.getSimpleName();
        @Override
        public Bitmap loadContentBitmap(String source, int maxWidth, int maxHeight, Bitmap.Config inPreferredConfig) {
            // Read once into a local, so a disconnect between the null check and the call cannot
            // make the field null in the middle of use.
            IImageService imageService = QuatefenApplication.this.imageService;
            if(imageService != null) {
                try {
                    return imageService.renderRegion(source, maxWidth, maxHeight, inPreferredConfig.ordinal()).bitmap;
                } catch (RemoteException e) {
                    if(BuildConfigReader.debug) {
                        Log.d(tag, "Failed to reduction image.", e);
                    }
                }
            }
            return super.loadContentBitmap(source, maxWidth, maxHeight, inPreferredConfig);
        }

        @Override
        public Bitmap loadFileBitmap(String path, int maxWidth, int maxHeight, Bitmap.Config inPreferredConfig) {
            IImageService imageService = QuatefenApplication.this.imageService;
            if(imageService != null) {
                try {
                    return imageService.decodeRegion(path, maxWidth, maxHeight, inPreferredConfig.ordinal()).bitmap;
                } catch (RemoteException e) {
                    if(BuildConfigReader.debug) {
                        Log.d(tag, "Failed to reduction image.", e);
                    }
                }
            }
            return super.loadFileBitmap(path, maxWidth, maxHeight, inPreferredConfig);
        }

        @Override
        public Size2 getImageSize(String source) {
            IImageService imageService = QuatefenApplication.this.imageService;
            if(imageService != null) {
                try {
                    Size size = imageService.getImageSize(source);
                    // A null size from the service is returned as null without trying the default
                    // loader.
                    return size == null ? null : size.toSize();
                } catch (RemoteException e) {
                    if(BuildConfigReader.debug) {
                        Log.d(tag, "Failed to get image size.", e);
                    }
                }
            }
            return super.getImageSize(source);
        }

        @Override
        public boolean isCachedFile(String url) {
            return super.isCachedFile(url);
        }
    }

    /**
     * @return 本アプリのインスタンス
     */
    public static QuatefenApplication getInstance() {
        // Returns the object set in the constructor.
        return instance;
    }

    /**
     * ライブラリの初期化
     */
    private void initLibraries() {
        // Applies default settings before LockManager and the analytics setup in onCreate.
        SettingsInitializer.initDefaults(this);
    }

    /**
     * Every preferences request, from any caller, gets a ProviderPreferences over the cached
     * backend for that name.
     */
    @Override
    public SharedPreferences getSharedPreferences(String name, int mode) {
        ProviderPreferences.PreferenceBackend backend = sharedPreferencesCache.get(name);
        if(backend == null) {
            // Double-checked under the ProviderPreferences class lock, so concurrent first calls
            // for one name create and store only one backend.
            synchronized (ProviderPreferences.class) {
                backend = sharedPreferencesCache.get(name);
                if(backend == null) {
                    backend = new PreferenceOperations(name);
                    sharedPreferencesCache.put(name, backend);
                }
            }
        }
        SharedPreferences pref = null;
        // Construction is retried up to 100 times, 50 ms apart (about 5 s in total), because
        // NoClassDefFoundError can occur while the process is still starting. The loop stops at
        // the first success.
        for(int i = 0; i < 100; i++) {
            try {
                pref = new ProviderPreferences(this, backend);
                break;
            } catch(NoClassDefFoundError e) {
                // プロセス生成中は例外が発生する場合がある
                if(BuildConfigReader.debug) Log.w(TAG, "Failed to create SharedPreferences.", e);
                try { Thread.sleep(50); } catch(InterruptedException e2) {}
            }
        }
        return pref;
    }

    /**
     * 端末上のアカウント名を返却します
     * @return アカウント名
     */
    public String getAccountName() {
        // With no account, the result is null and the account list is never read.
        if(!hasAccount()) {
            return null;
        }
        // A null or empty cache triggers a lookup under the class lock, and the first listed name
        // is kept. A null or empty list leaves the cache unset, so the next call asks again.
        if(TextUtils.isEmpty(cachedAccountName)) {
            synchronized (QuatefenApplication.class) {
                if(TextUtils.isEmpty(cachedAccountName)) {
                    List<String> accountNames = accountManager.listAccountNames();
                    if(accountNames != null && accountNames.size() > 0) {
                        cachedAccountName = accountNames.get(0);
                    }
                }
            }
        }
        return cachedAccountName;
    }

    /**
     * Builds the platform feature once, disabled. Both this method and isHelperInitialized are
     * synchronized on the instance, so the null check and the assignment are seen together.
     */
    public synchronized void initHelper() {
        if(!isHelperInitialized()) {
            initializer = new PlatformFeature.Builder()
                .setEnabled(false)
                .build(this);
        }
    }

    /**
     * アカウント作成済みかチェックします
     * @return true=作成済み
     */
    public boolean hasAccount() {
        // Checked again inside the class lock, so the account source is asked only once. The
        // answer stays until clearPurchaseCache.
        if(cachedLoggedIn == null) {
            synchronized (QuatefenApplication.class) {
                if(cachedLoggedIn == null) {
                    cachedLoggedIn = accountManager.hasAnyAccount();
                }
            }
        }
        return cachedLoggedIn;
    }

    /**
     * 購入済みの製品を持つかチェックします
     * @param products 製品
     * @return true=購入済み
     */
    public boolean isPurchased(BrandId products) {
        // On a cache miss, the lock is taken and the cache checked again before the account source
        // is asked about this BrandId. The answer is stored even when false, so later calls skip
        // the lookup.
        Boolean ret = purchasedProducts.get(products);
        if(ret == null) {
            synchronized (QuatefenApplication.class) {
                ret = purchasedProducts.get(products);
                if(ret == null) {
                    ret = accountManager.hasAccountForService(products);
                    purchasedProducts.put(products, ret);
                }
            }
        }
        return ret;
    }

    /**
     * @return 補助ライブラリと連携する処理が有効な場合：true
     */
    public synchronized boolean isHelperInitialized() {
        return initializer != null;
    }

    public void broadcastToAgenda(Intent intent) {
        // This modifies the caller's intent so that only the com.quatefen.agenda package receives the
        // broadcast.
        intent.setPackage("com.quatefen.agenda");
        sendBroadcast(intent);
    }



    /* Resource */

    public void applyCalendarTheme() {
        // Calendar themes use no product: the stored product for the main calendar is cleared
        // before the sources and fallbacks are reset.
        CalendarId mainCalendarId = GeneralPreferences.getInstance().getMainCalendarId();

        ThemePreferences.getInstance().setThemeProduct(mainCalendarId, null);
        ThemeManager.getInstance().clearSources();
        ThemeManager.getInstance().clearFallbackTheme();
        ThemeManager.getInstance().clearFallbackFont();

        boolean colorApplied = false, fontApplied = false;
        // Only a local main calendar with a row number is read from the database. Any other
        // calendar leaves both flags false and goes straight to the stored colour set and font.
        if(mainCalendarId != null && mainCalendarId.isLocalCalendar() && mainCalendarId.number != null) {
            // メインカレンダーのブランド設定がある
            QuatefenContract.Calendar calendar = CalendarQuery.getCalendarById(this, mainCalendarId.number);
            if(calendar != null) {
                // カレンダーの内容を適用
                JsonNode json = null;
                // The url is parsed only for QUATEFEN_CALENDARS calendars with a non-empty url. Other
                // calendars never reach applyTheme.
                if(CalendarStoreType.QUATEFEN_CALENDARS.equals(
                        CalendarStoreType.valueOfSelf(calendar.type)) && !TextUtils.isEmpty(calendar.extension)) {
                    json = StringUtils.parseTree(calendar.extension);
                }
                JsonNode style = json == null ? null : json.get("style");
                // A style with a non-empty theme url marks both colour and font as supplied.
                // Otherwise each flag depends on whether colorSet or font is present and not null.
                // For example, a style with only colorSet gives colour true and font false, so the
                // stored text font becomes the fallback.
                if(style != null && !style.isNull()) {
                    // styleの設定があるのでテーマ・色・フォントを適用
                    JsonNode theme = style.get("theme");
                    JsonNode themeUrl = theme == null ? null : theme.get("url");
                    if(themeUrl != null && !themeUrl.isNull() && !TextUtils.isEmpty(themeUrl.asText())) {
                        colorApplied = true;
                        fontApplied = true;
                    } else {
                        JsonNode colorSet = style.get("colorSet");
                        JsonNode font = style.get("font");
                        colorApplied = colorSet != null && !colorSet.isNull();
                        fontApplied = font != null && !font.isNull();
                    }
                    // Applied whenever a style exists, even when both flags are false, using the
                    // calendar's stored files keyed by its row id.
                    ThemeManager.getInstance().applyTheme(calendar, new LightCalendarFactory(), new StorageFiles(this, calendar.rowId));
                }
            }
        }
        // 未適用ならそのままノンブランドの設定を適用
        if(!colorApplied || !isColorSetApplied()) {
            if(colorApplied) {
                String colorSetType = ThemePreferences.getInstance().getScopedString("active_color_set_type", null);
                String colorSetId = ThemePreferences.getInstance().getScopedString("active_color_set_id", null);
                ColorSetEntry entry = ColorSetRegistry.getInstance().findEntry(ColorSetType.valueOfSelf(colorSetType), colorSetId);
                if(entry != null) {
                    ThemeManager.getInstance().setFallbackTheme(entry.loadTheme(this));
                }
            } else {
                ColorSetEntry colorSetEntry = ThemePreferences.getInstance().getColorSet();
                if(colorSetEntry != null) {
                    ThemeManager.getInstance().setFallbackTheme(colorSetEntry.loadTheme(this));
                }
            }
        }
        // Fonts follow the same rule, with the stored text font as the second choice when the
        // scoped font is missing.
        if(!fontApplied || !isFontApplied()) {
            if(fontApplied) {
                String fontType = ThemePreferences.getInstance().getScopedString("active_text_font_type", null);
                String fontId = ThemePreferences.getInstance().getScopedString("active_text_font_id", null);
                FontInfo fontInfo = FontManager.getInstance().findFont(IconSetType.valueOfSelf(fontType), fontId);
                if(fontInfo == null) fontInfo = ThemePreferences.getInstance().getTextFont();
                if(fontInfo != null) {
                    ThemeManager.getInstance().setFallbackFont(fontInfo);
                }
            } else {
                FontInfo fontInfo = ThemePreferences.getInstance().getTextFont();
                if(fontInfo != null) {
                    ThemeManager.getInstance().setFallbackFont(fontInfo);
                }
            }
        }
    }

    public void setColorSet(ColorSetEntry colorSetEntry) {
        // Null clears both the saved default and the fallback. Otherwise the entry is saved and
        // its theme is installed at once.
        if(colorSetEntry == null) {
            ThemePreferences.getInstance().clearColorSetDefault();
            ThemeManager.getInstance().clearFallbackTheme();
        } else {
            ThemePreferences.getInstance().setColorSetDefault(colorSetEntry);
            ThemeManager.getInstance().setFallbackTheme(colorSetEntry.loadTheme(this));
        }
    }

    public void setFontSet(FontInfo fontInfo) {
        // Mirrors setColorSet for the text font: null clears the default and the fallback, and any
        // other font is saved and installed at once.
        if(fontInfo == null) {
            ThemePreferences.getInstance().clearTextFontDefault();
            ThemeManager.getInstance().clearFallbackFont();
        } else {
            ThemePreferences.getInstance().setTextFontDefault(fontInfo);
            ThemeManager.getInstance().setFallbackFont(fontInfo);
        }
    }

    public void applyCalendarState(CalendarId calendarId) {
        // oldIds is the stored main calendar id. The Google calendar id, set visibility and the
        // stored main id change only when the argument differs from it.
        CalendarId oldIds = GeneralPreferences.getInstance().getMainCalendarId();
        // The Google calendar id is stored too, but only for a Google calendar that differs from
        // the stored main id.
        if (CalendarEventUtils.isGoogleCalendar(calendarId) && !CompareUtils.objectsEqual(oldIds, calendarId)) {
            // カレンダーが変更された
            GeneralPreferences.getInstance().setGoogleCalendarId(calendarId.number);
        }
        if (!CompareUtils.objectsEqual(oldIds, calendarId)) {
            // Visibility is updated for the new calendar before its id is stored as the main
            // calendar.
            CalendarSetHelper.updateCalendarSetVisibility(this, calendarId, true);
            GeneralPreferences.getInstance().setMainCalendarId(calendarId);
        }

        // Precedence is preset theme, then purchased product, then provisional purchase, and
        // finally the calendar's own theme. Purchases are looked up only when no preset matches
        // and the id is non-empty; provisional purchases only for a provisional id.
        String productId = ThemePreferences.getInstance().getThemeProductId();
        ThemeProductInfo productInfo = ThemePresetLoader.getInstance().findTheme(productId);
        InternalContract.PurchaseProduct purchaseProduct = null;
        if(productInfo == null && !TextUtils.isEmpty(productId)) {
            purchaseProduct = PurchaseProductSync.findProduct(this, productId);
        }
        InternalContract.ProvisionalPurchaseProduct provisionalPurchaseProduct = null;
        if(productInfo == null && ProvisionalProductRepository.isProvisionalProductId(productId)) {
            provisionalPurchaseProduct = ProvisionalProductRepository.findProvisionalPurchaseProduct(this, productId);
        }

        if(productInfo != null) {
            applyProductInfo(productInfo);
        } else if(purchaseProduct != null) {
            applyPurchaseProduct(purchaseProduct);
        } else if(provisionalPurchaseProduct != null){
            applyProvisionalPurchase(provisionalPurchaseProduct);
        } else {
            applyCalendarTheme();
        }

    }

    /**
     *  ProductInfoからブランドIDを適用します
     */
    public void applyProductInfo(final ThemeProductInfo productInfo) {
        // Same steps as applyProduct, but the theme comes from the preset catalogue and its
        // resources from PresetResourceFiles. A null info or an empty product id clears the brand.
        CalendarId mainCalendarId = GeneralPreferences.getInstance().getMainCalendarId();
        ThemePreferences.getInstance().setThemeProduct(mainCalendarId,
                productInfo != null && !TextUtils.isEmpty(productInfo.productId) ? productInfo.productId : null);
        ThemeManager.getInstance().clearSources();
        ThemeManager.getInstance().clearFallbackTheme();
        ThemeManager.getInstance().clearFallbackFont();

        boolean colorApplied = false, fontApplied = false;
        if(productInfo != null && !TextUtils.isEmpty(productInfo.productId)) {
            // メインカレンダーのブランド設定がある
            colorApplied = true;
            fontApplied = true;
            ThemeManager.getInstance().loadTheme(productInfo, new LightCalendarFactory(), new PresetResourceFiles(this, productInfo.productId));
        }

        // 未適用ならそのままノンブランドの設定を適用
        if(!colorApplied || !isColorSetApplied()) {
            // Colour fallback as in applyProduct: the scoped keys when the preset lacks colours,
            // and the stored colour set when there is no preset.
            if(colorApplied) {
                String colorSetType = ThemePreferences.getInstance().getScopedString("active_color_set_type", null);
                String colorSetId = ThemePreferences.getInstance().getScopedString("active_color_set_id", null);
                ColorSetEntry entry = ColorSetRegistry.getInstance().findEntry(ColorSetType.valueOfSelf(colorSetType), colorSetId);
                if(entry != null) {
                    ThemeManager.getInstance().setFallbackTheme(entry.loadTheme(this));
                }
            } else {
                ColorSetEntry colorSetEntry = ThemePreferences.getInstance().getColorSet();
                if(colorSetEntry != null) {
                    ThemeManager.getInstance().setFallbackTheme(colorSetEntry.loadTheme(this));
                }
            }
        }
        // Font fallback as in applyProduct, with the stored text font as the second choice.
        if(!fontApplied || !isFontApplied()) {
            if(fontApplied) {
                String fontType = ThemePreferences.getInstance().getScopedString("active_text_font_type", null);
                String fontId = ThemePreferences.getInstance().getScopedString("active_text_font_id", null);
                FontInfo fontInfo = FontManager.getInstance().findFont(IconSetType.valueOfSelf(fontType), fontId);
                if(fontInfo == null) fontInfo = ThemePreferences.getInstance().getTextFont();
                if(fontInfo != null) {
                    ThemeManager.getInstance().setFallbackFont(fontInfo);
                }
            } else {
                FontInfo fontInfo = ThemePreferences.getInstance().getTextFont();
                if(fontInfo != null) {
                    ThemeManager.getInstance().setFallbackFont(fontInfo);
                }
            }
        }
    }

    /**
     *  ProductDtoからブランドIDを適用します
     */
    public void applyProductDto(final ProductDto productDto) {
        // A null dto clears the brand. Otherwise the display title is used as the name and
        // productSave as the url.
        applyProduct(productDto == null ? null : productDto.productId,
                productDto == null || productDto.display == null ? null : productDto.display.title,
                productDto == null ? null : productDto.productSave);
    }



    /* Widget */

    // 全ウィジット更新フラグ
    private Boolean fullRefreshEnabled = null;

    /**
     * An unset flag counts as false, so full refresh stays off until enableFullRefresh is called.
     * The field is read once into a local.
     */
    public boolean isFullRefreshEnabled() {
        Boolean fullRefreshEnabled = this.fullRefreshEnabled;
        return fullRefreshEnabled == null ? false : fullRefreshEnabled;
    }

    public void enableFullRefresh() {
        fullRefreshEnabled = true;
    }

    /**
     * Turns the flag off and queues a refresh of all widgets through QuatefenWidgetService.
     */
    public void disableWidgetRefresh() {
        fullRefreshEnabled = false;
        QuatefenWidgetService.enqueueRefreshAll(this);
    }

    private boolean started = false;

}
