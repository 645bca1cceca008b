/*
 * Bound Android service that does image work for clients through a single
 * IImageService.ImageServiceStub binder. It decodes a file or URI into a downscaled Bitmap, saves
 * a Bitmap, writes a rotated copy of a file, reads oriented image dimensions and checks whether a
 * file is a valid image, delegating each operation to ImageUtils. Callers pass Bitmap.Config and
 * CompressFormat choices as ordinal ints, and an out-of-range ordinal falls back to ARGB_8888 or
 * PNG. decodeRegion and saveBitmap return any exception inside a Result; renderRegion does this
 * only for IOException. onBind hands out the binder only for an intent whose action is the
 * IImageService class name.
 */
package com.quatefen.open.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.IBinder;
import android.os.Process;
import android.text.TextUtils;
import android.util.Log;

import com.quatefen.open.service.data.image.Result;
import com.quatefen.open.service.data.image.Size;

import java.io.File;
import java.io.IOException;

import app.cache.ImageUtils;

import app.util.AppUtils;
import app.util.BuildConfigReader;
import app.util.Size2;

public class ImageService extends Service {
    /** TAG */
    private static final String TAG = ImageService.class.getSimpleName();

    /**
     * One stub instance is returned by every successful onBind, so all bound clients share it.
     */
    private final IImageService.ImageServiceStub binder = new IImageService.ImageServiceStub() {
        @Override
        public Result decodeRegion(String file, int maxWidth, int maxHeight, int config) {
            Bitmap bmp = null;
            try {
                // Maps the ordinal to a Bitmap.Config, with null for anything outside the enum,
                // e.g. config=-1 or config=values().length gives null, which the next line turns
                // into ARGB_8888.
                Bitmap.Config configObj = (config >= 0 && config < Bitmap.Config.values().length) ? Bitmap.Config.values()[config] : null;
                bmp = ImageUtils.reduceImageOriented(file, maxWidth, maxHeight, configObj != null ? configObj : Bitmap.Config.ARGB_8888);
                return new Result(bmp);
            } catch (Exception e) {
                if (BuildConfigReader.debug) {
                    Log.e(TAG, String.format("Failed to reduction image. (file=%s, maxWidth=%d, maxHeight=%d)", file, maxWidth, maxHeight), e);
                }
                return new Result(e);
            }
        }

        @Override
        public Result saveBitmap(Bitmap bitmap, int format, int quality, String copyTo) {
            try {
                // Same ordinal mapping for CompressFormat: a negative or too-large format gives
                // null, and the next line uses PNG.
                Bitmap.CompressFormat formatObj = (format >= 0 && format < Bitmap.CompressFormat.values().length) ? Bitmap.CompressFormat.values()[format] : null;
                // A null copyTo makes new File throw NullPointerException, which the catch below
                // returns as a Result.
                ImageUtils.saveBitmap(bitmap, formatObj != null ? formatObj : Bitmap.CompressFormat.PNG, quality, new File(copyTo));
                return new Result();
            } catch (Exception e) {
                if (BuildConfigReader.debug) {
                    Log.e(TAG, String.format("Failed to save image. (file=%s)", copyTo), e);
                }
                return new Result(e);
            }
        }

        @Override
        public Result renderRegion(String uri, int maxWidth, int maxHeight, int config) {
            // The application context is what ImageUtils receives for reading the URI.
            final Context context = ImageService.this.getApplicationContext();
            Bitmap bmp = null;
            try {
                Bitmap.Config configObj = (config >= 0 && config < Bitmap.Config.values().length) ? Bitmap.Config.values()[config] : null;
                bmp = ImageUtils.reduceImageFromUri(context, uri, maxWidth, maxHeight, configObj != null ? configObj : Bitmap.Config.ARGB_8888, true);
            } catch (Exception e) {
                // Only IOException is turned into a Result; any other exception is rethrown to the
                // caller of renderRegion.
                if (!(e instanceof IOException)) throw e;
                if (BuildConfigReader.debug) {
                    Log.e(TAG, String.format("Failed to reduction image. (uri=%s, maxWidth=%d, maxHeight=%d)", uri, maxWidth, maxHeight), e);
                }
                return new Result(e);
            }
            // Reached only when the decode finished without an exception.
            return new Result(bmp);
        }

        @Override
        public boolean copyFile(String copyFrom, String copyTo, int rotate, int format) {
            Bitmap.CompressFormat formatObj = (format >= 0 && format < Bitmap.CompressFormat.values().length) ? Bitmap.CompressFormat.values()[format] : null;
            // Unlike the Result-returning methods this has no catch, so anything rotateImage
            // throws reaches the caller; the boolean comes straight from ImageUtils.
            return ImageUtils.rotateImage(new File(copyFrom), new File(copyTo), rotate, formatObj != null ? formatObj : Bitmap.CompressFormat.PNG);
        }

        @Override
        public Size getImageSize(String file) {
            Size2 orientedSize = ImageUtils.getOrientedImageSize(file);
            // When ImageUtils cannot give a size, the caller gets null instead of an empty Size.
            if(orientedSize == null){
                return null;
            }
            // Copies the oriented dimensions into the Size type that the interface returns.
            Size s = new Size();
            s.setFromSize(orientedSize);
            return s;
        }

        @Override
        public boolean isAvailable(String file){
            // A null or empty path answers false without touching the file system.
            if(TextUtils.isEmpty(file)){
                return false;
            }
            return ImageUtils.isValidImage(new File(file));
        }

        @Override
        public boolean removeFiles(String[] fileNames, String cacheDir, String lastCacheKey) {
            return ImageUtils.copyExif(fileNames, cacheDir, lastCacheKey);
        }

        @Override
        public boolean checkCache(String lastFile, String cacheDir) {
            return ImageUtils.convertToJpeg(new File(lastFile), new File(cacheDir));
        }

        @Override
        public int getCount(){
            // Returns the pid of the process this service runs in.
            return Process.myPid();
        }


    };

    public ImageService() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding with any other action, including a null action (equals(null) is false), throws
        // instead of returning the binder.
        if(!IImageService.class.getName().equals(intent.getAction())){
            throw new UnsupportedOperationException("Not yet implemented");
        }
        return binder;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        AppUtils.installCurrentThreadHandler(this);
    }
}
