/*
 * Base for content-cache installers: subclasses supply the content file location and the install
 * step. This class adds a non-forced run, an existence check, and unzipping of a downloaded
 * archive into that location. Missing product or calendar data surfaces as TaskException.
 */
package com.quatefen.open.billing;

import android.content.Context;

import app.filedownload.FileUtil;

import java.io.File;
import java.io.IOException;

/**
 * コンテンツキャッシュのインストールを行う.
 */
public abstract class CacheFileTask {
    protected abstract File getContentFile(Context context) throws TaskException;

    public void run(Context context) throws TaskException, IOException {
        execute(context, false);
    }

    public abstract void execute(Context context, boolean force) throws TaskException, IOException;

    /**
     * Returns false instead of throwing when the content location cannot be resolved.
     */
    protected boolean isAvailable(Context context) {
        try {
            return getContentFile(context).exists();
        } catch (TaskException e) {
            return false;
        }
    }

    protected void downloadTo(Context context, File sourceZip) throws TaskException, IOException {
        File contentFile = getContentFile(context);
        FileUtil.unzipTo(sourceZip, contentFile, 3000L, 100L);
    }

    public static class TaskException extends Exception {
        public TaskException(String message) {
            super(message);
        }

        public TaskException(String message, Throwable cause) {
            super(message, cause);
        }
    }
}
