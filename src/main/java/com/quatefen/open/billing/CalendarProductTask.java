/*
 * Installs and removes a calendar content product. register validates the product and refreshes
 * theme content when productSave is non-empty. It then creates a calendar subscription, downloads
 * it, requests a sync and saves the product, while deleteProduct undoes each local piece in turn.
 * Theme file work goes to a CalendarThemeTask built lazily from the calendar found by the
 * product's calendarId. Both register and deleteProduct hold the BaseProductHandler class lock, so
 * installs and removals run one at a time across instances.
 */
package com.quatefen.open.billing;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.quatefen.open.QuatefenApplication;
import com.quatefen.open.db.InternalContract;
import com.quatefen.open.define.CalendarId;
import com.quatefen.sdk_db.QuatefenContract;

import app.calendar.query.CalendarQuery;
import app.calendar.query.PurchaseProductSync;
import app.dao.DataGateway;
import app.dao.provider.DaoManager;
import app.filedownload.FileUtil;
import app.prefs.GeneralPreferences;
import app.prefs.ThemePreferences;
import app.util.BuildConfigReader;
import com.quatefen.open.sync.QuatefenSyncLauncher;
import types.SourceType;
import types2.PurchaseType;

import lombok.SneakyThrows;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.TimeoutException;

/**
 * コンテンツトークン(カレンダー)のインストールを行う
 */
public class CalendarProductTask extends BaseProductHandler {
    /**
     * Created on first use by getCalendarTask and reused afterwards, so it wraps the calendar row
     * read at that moment.
     */
    private CalendarThemeTask calendarTask = null;

    public CalendarProductTask(ProductDto product) {
        super(product);
    }

    @Override
    protected File getContentFile(Context context) throws TaskException {
        ProductDto product = getProductDto();
        if (product == null) {
            throw new TaskException("Do not exist product informations.");
        }
        if (TextUtils.isEmpty(product.calendarId)) {
            throw new TaskException("Missing calendar id.");
        }
        return getCalendarTask(context).getContentFile(context);
    }

    @Override
    public void execute(Context context, boolean force) throws TaskException, IOException {
        getCalendarTask(context).execute(context, force);
    }

    @Override
    protected void register(Context context) throws TaskException, IOException {
        synchronized (BaseProductHandler.class) {
            ProductDto product = getProductDto();
            if (product == null) {
                throw new TaskException("Do not exist product informations.");
            }
            if (TextUtils.isEmpty(product.calendarId)) {
                throw new TaskException("Missing calendar id.");
            }

            if (!TextUtils.isEmpty(product.productSave)) {
                isAvailable(context);
                // Runs the theme install with force set, which CalendarThemeTask passes on to the
                // downloader.
                execute(context, true);
            }

            // Create calendar subscriptions.
            Long scribeId = CalendarQuery.createSubscription(context, product.calendarId, product.productId);
            if (scribeId == null) {
                throw new TaskException("Failed to subscribe calendar.");
            }

            // Download calendar data.
            try {
                // The download waits at most the configured cloud read timeout; a TimeoutException
                // becomes a TaskException, so the product is not saved.
                QuatefenSyncLauncher.downloadSubscribedCalendar(context, scribeId, BuildConfigReader.cloudServiceDefaultReadTimeout);
                QuatefenSyncLauncher.syncAllSoon(context);
            } catch (TimeoutException e) {
                throw new TaskException("Failed to download for subscribed calendar.", e);
            }

            if (PurchaseProductSync.saveProduct(context, product) == null) {
                throw new TaskException("Failed to register product.");
            }
        }
    }

    @Override
    @SneakyThrows
    protected void deleteProduct(Context context) {
        synchronized (BaseProductHandler.class) {
            ProductDto product = getProductDto();
            if (product == null) {
                throw new TaskException("Do not exist product informations.");
            }

            // Read before anything is deleted, so it can be compared with this product's calendar
            // afterwards.
            CalendarId beforeCalendarId = GeneralPreferences.getInstance().getMainCalendarId();
            QuatefenContract.Calendar calendar = null;
            TaskException error = null;

            try {
                calendar = CalendarQuery.getCalendarBySyncId(context, product.calendarId);
            } catch (Throwable e) {
                error = new TaskException("Failed to read calendar.", e);
            }

            try {
                // getContentFile can throw here when calendarId is empty; that is recorded like
                // any other failure.
                FileUtil.deleteRecursively(getContentFile(context));
            } catch (Throwable e) {
                if (error == null) {
                    error = new TaskException("Failed to content delete.", e);
                }
            }

            if (calendar != null) {
                try {
                    ThemePreferences.getInstance().deleteDesignSettings(new CalendarId(calendar));
                } catch (Throwable e) {
                    if (error == null) {
                        error = new TaskException("Failed to delete design setting.", e);
                    }
                }
            }

            boolean resetFlag = false;
            try {
                // The calendar state is reset to null only when the current main calendar is local
                // and has the same row id as this product's calendar. resetFlag then triggers a
                // full refresh broadcast at the end.
                if (beforeCalendarId != null && beforeCalendarId.isLocalCalendar() && calendar != null && calendar.rowId.equals(beforeCalendarId.number)) {
                    QuatefenApplication.getInstance().applyCalendarState(null);
                    resetFlag = true;
                }
            } catch (Throwable e) {
                if (error == null) {
                    error = new TaskException("Failed to reset design.", e);
                }
            }

            if (calendar != null) {
                try {
                    DataGateway batchBuilder = DaoManager.newBatchBuilder();
                    // Deletes icon history rows whose icon_type is the calendar source type and
                    // whose pack_id is the calendar row id, applied as one batch on the internal
                    // authority.
                    batchBuilder.deleteModelsWhere(InternalContract.IconHistory.class, "icon_type =? AND pack_id =?", new String[]{ SourceType.CALENDAR.value(), String.valueOf(calendar.rowId)});
                    batchBuilder.applyBatch(context.getContentResolver(), InternalContract.AUTHORITY);
                } catch (Throwable e) {
                    if (error == null) {
                        error = new TaskException("Failed to delete Icon and IconHistory.", e);
                    }
                }
            }

            // A failure here is thrown immediately, which skips the purchase record update and the
            // refresh broadcast.
            try {
                // Delete calendar subscriptions.
                Long scribeId = CalendarQuery.markSubscriptionInterrupted(context, product.calendarId, product.productId);
                if (scribeId != null) {
                    QuatefenSyncLauncher.downloadSubscribedCalendar(context, scribeId, BuildConfigReader.cloudServiceDefaultReadTimeout);
                }
                QuatefenSyncLauncher.syncAllSoon(context);
            } catch (Throwable e) {
                throw new TaskException("Failed to delete calendar subscription.", e);
            }

            try {
                // Free products lose their purchase record; others keep it, marked cancelled with
                // downloadedAt set to now.
                if (PurchaseType.FREE.equals(product.billingType)) {
                    PurchaseProductSync.deleteProduct(context, product.productId);
                } else {
                    product.cancelled = Boolean.TRUE;
                    product.updateDownloadedAt();
                    PurchaseProductSync.saveProductCache(context, product);
                }
            } catch (Throwable e) {
                if (error == null) {
                    error = new TaskException("Failed to delete purchase information.", e);
                }
            }

            if (resetFlag) {
                QuatefenApplication.getInstance().broadcastToAgenda(new Intent("com.quatefen.open.action.FULL_REFRESH"));
            }

            if (error != null) {
                throw error;
            }
        }
    }

    protected CalendarThemeTask getCalendarTask(Context context) {
        // Double-checked creation under the CalendarProductTask class lock. Without a product or
        // calendarId, a Calendar(false) is wrapped instead of a looked-up row. If the lookup
        // returns null, the theme task's methods fail with a TaskException.
        if (this.calendarTask == null) {
            synchronized (CalendarProductTask.class) {
                if (this.calendarTask == null) {
                    ProductDto product = getProductDto();
                    QuatefenContract.Calendar calendar = product != null && !TextUtils.isEmpty(product.calendarId) ? CalendarQuery.getCalendarBySyncId(context, product.calendarId) : new QuatefenContract.Calendar(false);
                    this.calendarTask = new CalendarThemeTask(calendar);
                }
            }
        }
        return this.calendarTask;
    }
}
