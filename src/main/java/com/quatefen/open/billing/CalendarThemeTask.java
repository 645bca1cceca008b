/*
 * Keeps one calendar's theme files in step with the theme URL stored in that calendar's extension
 * JSON. execute reads the URL and downloads the archive into a temporary cache file through
 * downloadContents. It then unzips the archive into the calendar's storage location and broadcasts
 * the change; with no URL it deletes the local files instead. The calendar is fixed at
 * construction.
 */
package com.quatefen.open.billing;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.quatefen.open.QuatefenApplication;
import com.quatefen.sdk_db.QuatefenContract;

import app.dao.BaseModel;
import app.filedownload.FetchResult;
import app.filedownload.FileDownloader;
import app.filedownload.FileUtil;
import app.util.StringUtils;
import agreement.StorageFiles;
import db.ThemeSettings;

import java.io.File;
import java.io.IOException;

/**
 * コンテンツトークン(カレンダーテーマ)のインストールを行う
 */
public class CalendarThemeTask extends CacheFileTask {
    private final QuatefenContract.Calendar calendar;

    public CalendarThemeTask(QuatefenContract.Calendar calendar) {
        this.calendar = calendar;
    }

    @Override
    protected File getContentFile(Context context) throws TaskException {
        BaseModel calendar = getCalendar();
        if (calendar == null) {
            throw new TaskException("Do not exist calendar informations.");
        }
        if (calendar.rowId == null) {
            throw new TaskException("Missing local calendar id.");
        }
        // The location is keyed by the local row id, not the sync id.
        return new StorageFiles(context, calendar.rowId).getFile();
    }

    @Override
    public void execute(Context context, boolean force) throws TaskException, IOException {
        BaseModel calendar = getCalendar();
        if (calendar == null) {
            throw new TaskException("Do not exist calendar informations.");
        }

        // With no theme URL, any installed content is deleted and nothing is downloaded.
        if (TextUtils.isEmpty(getThemeUrl())) {
            FileUtil.deleteRecursively(getContentFile(context));
            return;
        }

        FetchResult fetchResult = null;
        try {
            fetchResult = downloadContents(context, force);
            // A result that reports no update leaves the installed content as it is.
            if (fetchResult != null && !fetchResult.updated) {
                return;
            }
            if (fetchResult == null || fetchResult.tempFile == null || !fetchResult.tempFile.exists()) {
                throw new TaskException("Do not exist content files.");
            }
            if (fetchResult.updated) {
                downloadTo(context, fetchResult.tempFile);

                // Broadcast the theme change notification.
                Intent intent = new Intent("com.quatefen.open.action.CALENDAR_THEME_CHANGE");
                // The broadcast carries the calendar row id, identifying which calendar's theme
                // changed.
                intent.putExtra("com.quatefen.open.extra.ITEM_ID", calendar.rowId);
                QuatefenApplication.getInstance().broadcastToAgenda(intent);
            }
        } finally {
            // Runs on every exit, including after an unzip failure, so the downloaded archive is
            // removed from the cache directory on success and failure alike.
            if (fetchResult != null && fetchResult.tempFile != null && fetchResult.tempFile.exists()) {
                fetchResult.tempFile.delete();
            }
        }
    }

    protected FetchResult downloadContents(Context context, boolean force) throws TaskException, IOException {
        String url = getThemeUrl();
        if (TextUtils.isEmpty(url)) {
            throw new TaskException("Do not exist content download url.");
        }
        // Each call gets its own temp file in the app cache directory.
        File tempFile = File.createTempFile("calendar_contents_download_", null, context.getCacheDir());
        // Set only when the file is returned inside an updated FetchResult. Ownership then passes
        // to execute, which deletes it; otherwise the finally block deletes it here.
        boolean handedOn = false;
        try {
            FileDownloader.DownloadResult downloadResult = FileDownloader.getInstance().fetchFile(Uri.parse(url), tempFile, force);
            if (downloadResult != null && downloadResult.downloaded) {
                handedOn = true;
                return FetchResult.ofUpdated(url, downloadResult.etag, downloadResult.file);
            } else {
                return FetchResult.ofNotUpdated(url);
            }
        } finally {
            if (!handedOn) {
                tempFile.delete();
            }
        }
    }

    protected String getThemeUrl() {
        QuatefenContract.Calendar calendar = getCalendar();
        // Walks the extension JSON down through style and theme to url, returning null as soon as
        // any level is missing or the extension is empty.
        @SuppressWarnings("ConstantConditions")
        ThemeSettings themeSettings = calendar == null || TextUtils.isEmpty(calendar.extension) ? null : StringUtils.fromJson(calendar.extension, ThemeSettings.class);
        ThemeSettings.Style themeStyle = themeSettings == null ? null : themeSettings.style;
        ThemeSettings.Style.Theme themeTheme = themeStyle == null ? null : themeStyle.theme;
        return themeTheme == null ? null : themeTheme.url;
    }

    public QuatefenContract.Calendar getCalendar() {
        return calendar;
    }
}
