/*
 * Static helpers that decode, shrink, rotate and re-encode images stored in files or behind
 * content URIs, using BitmapFactory, and that read or copy their Exif metadata. Most readers first
 * decode only the bounds and reject anything without positive dimensions, and only then choose a
 * sample size. reduceImage and reduceImageFromUri derive a fractional sample size from the
 * requested box and pass it to decodeFileScaled or decodeStreamScaled. They then apply one matrix
 * that corrects the remaining scale and, if asked, the Exif rotation. saveThumbnail writes that
 * reduced bitmap under a file lock and then copies Exif tags with copyExif, while convertToJpeg
 * and rotateImage write full-size results while holding the class monitor, so within one process
 * those two writers never overlap. convertToJpeg, saveThumbnail and rotateImage recycle their
 * bitmaps in finally blocks.
 */
package app.cache;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;

import androidx.exifinterface.media.ExifInterface;

import app.util.BuildConfigReader;
import app.util.ExifConfig;
import app.util.Size2;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;
import java.text.ParseException;
import java.text.SimpleDateFormat;

public class ImageUtils {

    private static final String LOG_TAG = "i";

    /**
     * Lower-case extensions with no leading dot, so a caller comparing them with a file name must
     * strip the dot and normalise case itself.
     */
    public static final String[] SUPPORTED_EXTENSIONS = new String[] {
            "jpg", "png", "jpeg", "gif"
    };

    public static int defaultSampleSize = 1;

    /**
     * Looks up the file-system path and MIME type of a content URI by querying the DATA and
     * MIME_TYPE columns of the first row. Returns null when there is no row, the path column is
     * null, or the query throws. A found path is returned even when its MIME type is null.
     */
    public static Pair<String, String> getPathAndMimeType(Context context, Uri uri) {
        String mimeType = null;
        String path = null;
        Cursor cursor = null;
        try {
            // Column order matters: the reads below take index 0 as the path and index 1 as the
            // MIME type.
            cursor = context.getContentResolver().query(uri, new String[] { MediaStore.MediaColumns.DATA, MediaStore.MediaColumns.MIME_TYPE },
                    null, null, null);
            // Only the first row is read; any further rows are ignored.
            if (cursor != null && cursor.moveToNext()) {
                if (cursor.isNull(0)) {
                    path = null;
                } else {
                    path = cursor.getString(0);
                }
                mimeType = cursor.getString(1);
            }
        } catch (Exception ex) {
            /* noop */
        } finally {
            // Closing here covers both the normal exit and the path where the exception was
            // swallowed.
            if (cursor != null) {
                cursor.close();
            }
        }
        if (path != null) {
            return new Pair<>(path, mimeType);
        }
        return null;
    }

    /**
     * Re-encodes any decodable image as a full-resolution JPEG at quality 90, replacing dstFile.
     * Returns false when the source is missing, cannot be decoded, or cannot be written. Every
     * exception ends in false rather than propagating, including a NullPointerException from a
     * destination that has no parent directory.
     */
    public static boolean convertToJpeg(File srcFile, File dstFile) {
        try {
            if (!srcFile.exists()) {
                return false;
            }

            final String srcPath = srcFile.getAbsolutePath();

            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            // Bounds-only pass: no pixels are allocated. A file BitmapFactory cannot read leaves
            // the out dimensions non-positive, and it is rejected here before the costly full
            // decode.
            BitmapFactory.decodeFile(srcPath, options);

            final int srcWidth = options.outWidth;
            final int srcHeight = options.outHeight;
            if (srcWidth <= 0 || srcHeight <= 0) {
                return false;
            }

            options.inJustDecodeBounds = false;
            // A sample size of 1 keeps full resolution, so a large source needs memory for the
            // whole bitmap.
            options.inSampleSize = 1;
            options.inPurgeable = true;
            options.inInputShareable = true;
            options.inDither = true;

            Bitmap bitmap = null;
            try {
                bitmap = BitmapFactory.decodeFile(srcPath, options);
                if (bitmap == null) {
                    return false;
                }

                // The class monitor is shared with rotateImage, so within one process the delete,
                // directory creation and write of these two methods never interleave.
                synchronized (ImageUtils.class) {
                    FileOutputStream out = null;

                    // The old file is removed first, so if the write then fails, dstFile may be
                    // left missing or partial.
                    if (dstFile.exists()) {
                        dstFile.delete();
                    }

                    if (!dstFile.getParentFile().exists()) {
                        dstFile.getParentFile().mkdirs();
                    }

                    // The inner finally closes the stream, and the outer catch turns a failure
                    // while opening, compressing or closing into a logged false.
                    try {
                        try {
                            out = new FileOutputStream(dstFile);
                            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
                        } finally {
                            if (out != null) {
                                out.close();
                            }
                        }
                    } catch (IOException ex) {
                        Log.e(LOG_TAG, "Failed to convert image.", ex);
                        return false;
                    }
                }
            } finally {
                // Frees native pixel memory on every exit, including the early returns inside the
                // try.
                if (bitmap != null && !bitmap.isRecycled()) {
                    bitmap.recycle();
                }
            }
        } catch (Exception ex) {
            /* noop */
            return false;
        }

        return true;
    }

    /**
     * Writes a thumbnail of srcFile, scaled to fit reqWidth by reqHeight, into dstFile in the
     * given format and quality, then copies the extended Exif tag set onto it. It returns false
     * only for a missing source. It throws IOException when decoding fails, the lock cannot be
     * obtained, or writing fails. The result of copyExif does not affect the return value.
     */
    public static boolean saveThumbnail(File srcFile, File dstFile, int reqWidth, int reqHeight,
                                        Bitmap.CompressFormat format, int quality) throws IOException {
        if (!srcFile.exists()) {
            return false;
        }

        final String srcPath = srcFile.getAbsolutePath();
        final String dstPath = dstFile.getAbsolutePath();

        Bitmap bitmap = null;
        try {
            // rotate is false, so the pixels keep the stored orientation of the source.
            bitmap = reduceImage(srcPath, reqWidth, reqHeight, Bitmap.Config.ARGB_8888, false);
            if (bitmap == null) {
                throw new IOException(String.format("Failed to decode image. (%s)", srcPath));
            }

            FileOutputStream out = null;
            try {
                // Append mode opens the file without truncating it, so content another lock holder
                // is still writing is not wiped before this call owns the lock. The truncate below
                // clears it only once the lock is held.
                out = new FileOutputStream(dstFile, true);
                FileChannel channel = out.getChannel();

                // retry the file lock for about 30 seconds
                FileLock lock = null;
                int count = 0;
                try {
                    // 300 attempts with a 100 ms sleep between them give the roughly 30 seconds of
                    // the comment above, plus the time each tryLock takes.
                    while (count < 30 * 10) {
                        try {
                            // tryLock returns null when another process holds the lock, and throws
                            // OverlappingFileLockException when this JVM already holds an
                            // overlapping lock. Both cases fall through to the sleep and the next
                            // attempt.
                            lock = channel.tryLock();
                            if (lock != null) {
                                break;
                            }
                        } catch (OverlappingFileLockException ex) {
                            // ignore
                        }

                        try {
                            Thread.sleep(100);
                        } catch (InterruptedException ex) {
                            // Interruption stops retrying at once; lock is still null, so the
                            // check below throws.
                            break;
                        }
                        count++;
                    }

                    if (lock == null) {
                        throw new IOException(String.format("File is locked. (%s)", dstPath));
                    }

                    // Clears whatever the append-mode open kept, so a shorter new thumbnail leaves
                    // no stale trailing bytes.
                    channel.truncate(0);
                    bitmap.compress(format, quality, out);

                } finally {
                    // The lock is released first; closing the stream in the outer finally then
                    // closes the channel too.
                    if (lock != null) {
                        try {
                            lock.release();
                        } catch (IOException ignore) {
                            // ignore
                        }
                    }
                }
            } finally {
                if (out != null) {
                    try {
                        out.close();
                    } catch (IOException ignore) {
                        // ignore
                    }
                }
            }

            // Runs after the stream is closed, so ExifInterface reads the complete encoded file.
            copyExif(ExifConfig.exifTagsExtended, srcPath, dstPath);
        } catch (Exception ex) {
            if (BuildConfigReader.debug) { Log.e(LOG_TAG, String.format("Failed to convert thumbnail. (%s)", srcPath), ex); }

            // Rethrows the original exception. With precise rethrow, only IOException and
            // unchecked exceptions can reach this point, which matches the throws clause.
            throw ex;
        } finally {
            if (bitmap != null && !bitmap.isRecycled()) {
                bitmap.recycle();
            }
        }
        return true;
    }

    /**
     * Copies each listed tag that has a non-empty value in the source into the destination file.
     * Returns false for a null tag list, an empty path, or an IOException while reading or saving.
     * Tags that are empty in the source leave the destination's value as it was.
     */
    public static boolean copyExif(String[] exifTags, String srcFilePath, String dstFilePath) {
        if (exifTags == null) {
            return false;
        }

        if (TextUtils.isEmpty(srcFilePath) || TextUtils.isEmpty(dstFilePath)) {
            return false;
        }

        try {
            ExifInterface srcExif = new ExifInterface(srcFilePath);

            // save default exif
            ExifInterface defaultExif = new ExifInterface(dstFilePath);
            // Rewrites the destination's own attributes before the copy. A failure here already
            // returns false before any tag is copied.
            defaultExif.saveAttributes();

            // A fresh instance reads the file as just rewritten, so the copy builds on the saved
            // state rather than on the earlier in-memory one.
            ExifInterface dstExif = new ExifInterface(dstFilePath);
            for (String exifTag : exifTags) {
                String exifValue = srcExif.getAttribute(exifTag);
                if (!TextUtils.isEmpty(exifValue)) {
                    dstExif.setAttribute(exifTag, exifValue);
                }
            }
            dstExif.saveAttributes();

        } catch (IOException ex) {
            if (BuildConfigReader.debug) { Log.e(LOG_TAG, "Failed to exif copy.", ex); }
            return false;
        }

        return true;
    }

    /**
     * Decodes the file so that each side ends up about sampleSize times smaller, in three ranges.
     * Below 1.5 it decodes at full size. From 1.5 up to but not including 2 it decodes at full
     * size and rescales by the exact factor. From 2 up it lets the decoder subsample by
     * floor(sampleSize). For example, 1.2 gives full size, 1.6 turns 1600x1200 into 1000x750, and
     * 3.0 sets inSampleSize to 3. Returns null when the file cannot be decoded.
     */
    public static Bitmap decodeFileScaled(String path, float sampleSize, Bitmap.Config preferredConfig) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        if (Math.round(sampleSize) <= 1) {
            options.inJustDecodeBounds = false;
            options.inSampleSize = 1;
            options.inPurgeable = true;
            options.inInputShareable = true;
            options.inDither = true;
            options.inPreferredConfig = preferredConfig;
            options.inPreferQualityOverSpeed = true;
            return BitmapFactory.decodeFile(path, options);
        }

        // Only reachable with a sampleSize from 1.5 up to but not including 2, since smaller
        // values returned above.
        if (Math.floor(sampleSize) < 2) {
            options.inJustDecodeBounds = false;
            options.inSampleSize = 1;
            options.inPurgeable = true;
            options.inInputShareable = true;
            options.inDither = true;
            options.inPreferredConfig = preferredConfig;
            options.inPreferQualityOverSpeed = true;
            Bitmap bitmap = BitmapFactory.decodeFile(path, options);
            if (bitmap != null) {
                // The integer casts truncate, so a width of 1001 divided by 1.6 gives 625 pixels,
                // not 626.
                int width = (int) (bitmap.getWidth() / sampleSize);
                int height = (int) (bitmap.getHeight() / sampleSize);
                bitmap = Bitmap.createScaledBitmap(bitmap, width, height, true);
            }
            return bitmap;
        }

        options.inJustDecodeBounds = false;
        // BitmapFactory rounds inSampleSize down to a power of two, so 3.0 actually decodes at
        // half size. reduceImage makes up the difference with its post-scale.
        options.inSampleSize = (int) Math.floor(sampleSize);
        // Keeps the decoder's sample size at 1 or more.
        options.inSampleSize = (options.inSampleSize <= 0 ? 1 : options.inSampleSize);
        options.inPurgeable = true;
        options.inInputShareable = true;
        options.inDither = true;
        options.inPreferredConfig = preferredConfig;
        options.inPreferQualityOverSpeed = true;

        return BitmapFactory.decodeFile(path, options);
    }

    /**
     * Uses the same three ranges as decodeFileScaled, reading from a stream. The stream is read
     * once and not closed here; the caller owns it and needs a new one for any further decode.
     */
    public static Bitmap decodeStreamScaled(InputStream in, float sampleSize, Bitmap.Config preferredConfig) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        if (Math.round(sampleSize) <= 1) {
            options.inJustDecodeBounds = false;
            options.inSampleSize = 1;
            options.inPurgeable = true;
            options.inInputShareable = true;
            options.inDither = true;
            options.inPreferredConfig = preferredConfig;
            options.inPreferQualityOverSpeed = true;
            return BitmapFactory.decodeStream(in, null, options);
        }

        if (Math.floor(sampleSize) < 2) {
            options.inJustDecodeBounds = false;
            options.inSampleSize = 1;
            options.inPurgeable = true;
            options.inInputShareable = true;
            options.inDither = true;
            options.inPreferredConfig = preferredConfig;
            options.inPreferQualityOverSpeed = true;
            Bitmap bitmap = BitmapFactory.decodeStream(in, null, options);
            if (bitmap != null) {
                int width = (int) (bitmap.getWidth() / sampleSize);
                int height = (int) (bitmap.getHeight() / sampleSize);
                bitmap = Bitmap.createScaledBitmap(bitmap, width, height, true);
            }
            return bitmap;
        }

        options.inJustDecodeBounds = false;
        options.inSampleSize = (int) Math.floor(sampleSize);
        options.inSampleSize = (options.inSampleSize <= 0 ? 1 : options.inSampleSize);
        options.inPurgeable = true;
        options.inInputShareable = true;
        options.inDither = true;
        options.inPreferredConfig = preferredConfig;
        options.inPreferQualityOverSpeed = true;

        return BitmapFactory.decodeStream(in, null, options);
    }

    /**
     * Reads only the bounds of a drawable resource, and returns null when they are not positive,
     * for example for a resource BitmapFactory cannot decode.
     */
    public static Size2 getResourceSize(Context context, int resId) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(context.getResources(), resId, options);

        final int srcWidth = options.outWidth;
        final int srcHeight = options.outHeight;
        if (srcWidth <= 0 || srcHeight <= 0) {
            return null;
        }

        return new Size2(srcWidth, srcHeight);
    }

    /**
     * Returns the stored pixel size from a bounds-only decode, or null for an undecodable file.
     * With checkOrientation set, an Exif orientation of 90 or 270 degrees swaps width and height,
     * so a 4000x3000 file tagged rotate-90 reports 3000x4000. A failed Exif read is logged and the
     * stored size is kept.
     */
    public static Size2 getImageSize(String path, boolean checkOrientation) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);

        final int srcWidth = options.outWidth;
        final int srcHeight = options.outHeight;
        if (srcWidth <= 0 || srcHeight <= 0) {
            return null;
        }

        boolean isLandscape = false;
        if (checkOrientation) {
            try {
                final ExifInterface exif = new ExifInterface(path);
                // A missing tag reads as 0, which matches neither rotation constant, so no swap
                // happens.
                final int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, 0);
                isLandscape = orientation == ExifInterface.ORIENTATION_ROTATE_90 || orientation == ExifInterface.ORIENTATION_ROTATE_270;
            } catch (Exception ex) {
                Log.d(LOG_TAG, "Failed to read Exif.", ex);
            }
        }

        if (isLandscape) {
            return new Size2(srcHeight, srcWidth);
        } else {
            return new Size2(srcWidth, srcHeight);
        }
    }

    public static Size2 getOrientedImageSize(String path) {
        return getImageSize(path, true);
    }

    /**
     * Maps a MIME type to an encoder: PNG for image/png, image/gif and image/tiff, and JPEG for
     * everything else, including image/jpeg, unknown types and null. The comparisons are exact and
     * case-sensitive, so image/PNG yields JPEG.
     */
    public static Bitmap.CompressFormat getCompressFormat(String mimeType) {
        if ("image/jpeg".equals(mimeType)) {
            return Bitmap.CompressFormat.JPEG;
        } else if ("image/png".equals(mimeType) || "image/gif".equals(mimeType) || "image/tiff".equals(mimeType)) {
            return Bitmap.CompressFormat.PNG;
        } else {
            return Bitmap.CompressFormat.JPEG;
        }
    }

    /**
     * Returns the capture time from Exif in epoch milliseconds. Returns null when the URI is null,
     * no date tag is set, or an IOException or ParseException occurs. A content URI is read
     * through the content resolver; any other scheme is treated as a file path taken from getPath.
     */
    public static Long getExifTakenDate(Uri uri, Context context) {
        if (uri == null) {
            return null;
        }

        try {
            // Exif date strings carry no time zone, so this pattern parses them in the device's
            // default time zone. A new formatter is made on each call.
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy:MM:dd HH:mm:ss");

            ExifInterface exif;
            if ("content".equals(uri.getScheme())) {
                // try-with-resources closes the stream once ExifInterface has read it.
                try (InputStream inStream = context.getContentResolver().openInputStream(uri)) {
                    exif = new ExifInterface(inStream);
                }
            } else {
                exif = new ExifInterface(uri.getPath());
            }

            // prefer the original date, then the digitized date, then the modification date
            String dateTimeOriginal = exif.getAttribute(ExifInterface.TAG_DATETIME_ORIGINAL);
            if (!TextUtils.isEmpty(dateTimeOriginal)) {
                if (BuildConfigReader.debug) {
                    Log.d(LOG_TAG, String.format("getExifTakenDate - %s : %s", ExifInterface.TAG_DATETIME_ORIGINAL, dateTimeOriginal));
                }
                // A value that fails to parse goes straight to the ParseException handler and
                // returns null; the later tags are not tried.
                return dateFormat.parse(dateTimeOriginal).getTime();
            }

            String dateTimeDigitized = exif.getAttribute(ExifInterface.TAG_DATETIME_DIGITIZED);
            if (!TextUtils.isEmpty(dateTimeDigitized)) {
                if (BuildConfigReader.debug) {
                    Log.d(LOG_TAG, String.format("getExifTakenDate - %s : %s", ExifInterface.TAG_DATETIME_DIGITIZED, dateTimeDigitized));
                }
                return dateFormat.parse(dateTimeDigitized).getTime();
            }

            String dateTime = exif.getAttribute(ExifInterface.TAG_DATETIME);
            if (!TextUtils.isEmpty(dateTime)) {
                if (BuildConfigReader.debug) {
                    Log.d(LOG_TAG, String.format("getExifTakenDate - %s : %s", ExifInterface.TAG_DATETIME, dateTime));
                }
                return dateFormat.parse(dateTime).getTime();
            }
        } catch (ParseException ex) {
            if (BuildConfigReader.debug) { Log.e(LOG_TAG, "Failed to parse exif date.", ex); }
        } catch (IOException ex) {
            if (BuildConfigReader.debug) { Log.e(LOG_TAG, "Failed to parse exif date.", ex); }
        }

        return null;
    }

    /**
     * Decodes a file scaled to fit within reqWidth by reqHeight and, with rotate set, turns it
     * upright according to its Exif orientation. The sample size is the larger of the two side
     * ratios, measured against the upright size. decodeFileScaled does the coarse reduction and a
     * matrix does the rest. For 3000x2000 into 1000x1000 the ratio is 3.0, the decoder yields
     * 1500x1000, and a post-scale of about 0.667 gives roughly 1000x667. Returns null for an
     * undecodable file.
     */
    public static Bitmap reduceImage(String path, int reqWidth, int reqHeight, Bitmap.Config preferredConfig, boolean rotate) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);

        final int srcWidth = options.outWidth;
        final int srcHeight = options.outHeight;
        if (srcWidth <= 0 || srcHeight <= 0) {
            return null;
        }

        // Exif
        int degrees = 0;
        boolean isLandscape = false;
        if (rotate) {
            try {
                final ExifInterface exif = new ExifInterface(path);
                final int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, 0);
                // Only the plain rotation orientations map to degrees; mirrored orientations or a
                // missing tag give 0.
                degrees = orientation == ExifInterface.ORIENTATION_ROTATE_90 ? 90 :
                        orientation == ExifInterface.ORIENTATION_ROTATE_180 ? 180 :
                                orientation == ExifInterface.ORIENTATION_ROTATE_270 ? 270 : 0;

                isLandscape = orientation == ExifInterface.ORIENTATION_ROTATE_90 || orientation == ExifInterface.ORIENTATION_ROTATE_270;
            } catch (Exception ex) {
                Log.v(LOG_TAG, String.format("reductionImage (Failed to read Exif) : name:%s", path), ex);
            }
        }

        // Calculate input sampleSize
        int width = isLandscape ? srcHeight : srcWidth;
        int height = isLandscape ? srcWidth : srcHeight;
        // For 90 or 270 degrees the sides were swapped above, so these ratios compare the final
        // upright width with reqWidth and the upright height with reqHeight.
        float widthSampleSize = (float) width / reqWidth;
        float heightSampleSize = (float) height / reqHeight;
        float sampleSize = Math.max(widthSampleSize, heightSampleSize); // choose the larger one

        Bitmap bitmap = decodeFileScaled(path, sampleSize, preferredConfig);
        if (bitmap == null) {
            return null;
        }

        // postScale divides the target long side, which is the source long side divided by
        // sampleSize, by the long side actually decoded. It is 1 when the decoder hit the factor
        // exactly, as with 4000x3000 at ratio 4, and below 1 when power-of-two rounding left the
        // bitmap larger. Using long sides makes it independent of the rotation.
        if (bitmap.getWidth() > 0 && bitmap.getHeight() > 0) {
            // Calculate postScale
            float postScale = (float) Math.max(srcWidth, srcHeight) / sampleSize / Math.max(bitmap.getWidth(), bitmap.getHeight());

            boolean allowPostProcessing = false;
            Matrix matrix = new Matrix();

            // Exact float comparison: any difference, however small, triggers the extra bitmap
            // copy.
            if (postScale != 1) {
                matrix.postScale(postScale, postScale);
                allowPostProcessing = true;
            } else {
                if (BuildConfigReader.debug) {
                    Log.v(LOG_TAG, String.format("reductionImage (Skip postScale) : name:%s", path));
                }
            }

            if (rotate) {
                // Rotation is about the bitmap centre, and createBitmap sizes its result to the
                // transformed bounds. With rotate set, the copy is made even when degrees is 0.
                matrix.postRotate(degrees, bitmap.getWidth() / 2f, bitmap.getHeight() / 2f);
                allowPostProcessing = true;
            } else {
                if (BuildConfigReader.debug) {
                    Log.v(LOG_TAG, String.format("reductionImage (Skip postRotate) : name:%s", path));
                }
            }

            if (allowPostProcessing) {
                bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
            }
        }

        return bitmap;
    }

    /**
     * Produces the same result as reduceImage for any URI the content resolver can open. Exif is
     * always read here, so orientation always drives the side swap for the sample size, while
     * rotate only decides whether the pixels are turned. Returns null for a non-positive requested
     * size, unreadable bounds or a failed decode. Exceptions from opening or reading a stream are
     * logged, not thrown.
     */
    public static Bitmap reduceImageFromUri(Context context, String uriString, int reqWidth, int reqHeight, Bitmap.Config preferredConfig, boolean rotate) {
        Uri uri = Uri.parse(uriString);

        // Checked before any stream is opened, which also keeps the ratios below finite.
        if (reqWidth <= 0 || reqHeight <= 0) {
            return null;
        }

        // Exif
        int degrees = 0;
        boolean isLandscape = false;
        // Each read opens its own stream because a stream can be consumed only once. An Exif
        // failure leaves degrees at 0 with no side swap.
        try (InputStream inStream = context.getContentResolver().openInputStream(uri); ) {
            final ExifInterface exif = new ExifInterface(inStream);
            final int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, 0);
            degrees = orientation == ExifInterface.ORIENTATION_ROTATE_90 ? 90 :
                    orientation == ExifInterface.ORIENTATION_ROTATE_180 ? 180 :
                            orientation == ExifInterface.ORIENTATION_ROTATE_270 ? 270 : 0;

            isLandscape = orientation == ExifInterface.ORIENTATION_ROTATE_90 || orientation == ExifInterface.ORIENTATION_ROTATE_270;
        } catch (Exception ex) {
            Log.v(LOG_TAG, String.format("reductionImage (Failed to read Exif) : name:%s", uriString), ex);
        }

        BitmapFactory.Options boundsOptions = new BitmapFactory.Options();
        boundsOptions.inJustDecodeBounds = true;
        try (InputStream inStream = context.getContentResolver().openInputStream(uri); ) {
            BitmapFactory.decodeStream(inStream, null, boundsOptions);
        } catch (Exception ex) {
            Log.v(LOG_TAG, String.format("reductionImage (Failed to read bounds) : name:%s", uriString), ex);
        }

        final int srcWidth = boundsOptions.outWidth;
        final int srcHeight = boundsOptions.outHeight;
        // A failed bounds read leaves the dimensions non-positive, so the method stops here.
        if (srcWidth <= 0 || srcHeight <= 0) {
            return null;
        }

        // Calculate input sampleSize
        int width = isLandscape ? srcHeight : srcWidth;
        int height = isLandscape ? srcWidth : srcHeight;
        float widthSampleSize = (float) width / reqWidth;
        float heightSampleSize = (float) height / reqHeight;
        float sampleSize = Math.max(widthSampleSize, heightSampleSize); // choose the larger one

        Bitmap bitmap = null;

        // A new stream is opened because the earlier reads consumed the previous ones.
        try (InputStream inStream = context.getContentResolver().openInputStream(uri); ) {
            bitmap = decodeStreamScaled(inStream, sampleSize, preferredConfig);
            if (bitmap == null) {
                return null;
            }
        } catch (Exception ex) {
            Log.v(LOG_TAG, String.format("reductionImage (Failed to read Exif) : name:%s", uriString), ex);
        }

        // Covers the case where the decode stream failed to open or threw, leaving bitmap null.
        if (bitmap == null) {
            return null;
        }

        // From here the steps match reduceImage: a post-scale by the long-side correction, an
        // optional centre rotation, and one combined copy.
        if (bitmap.getWidth() > 0 && bitmap.getHeight() > 0) {
            // Calculate postScale
            float postScale = (float) Math.max(srcWidth, srcHeight) / sampleSize / Math.max(bitmap.getWidth(), bitmap.getHeight());

            boolean allowPostProcessing = false;
            Matrix matrix = new Matrix();

            if (postScale != 1) {
                matrix.postScale(postScale, postScale);
                allowPostProcessing = true;
            } else {
                if (BuildConfigReader.debug) {
                    Log.v(LOG_TAG, String.format("reductionImage (Skip postScale) : name:%s", uriString));
                }
            }

            if (rotate) {
                matrix.postRotate(degrees, bitmap.getWidth() / 2f, bitmap.getHeight() / 2f);
                allowPostProcessing = true;
            } else {
                if (BuildConfigReader.debug) {
                    Log.v(LOG_TAG, String.format("reductionImage (Skip postRotate) : name:%s", uriString));
                }
            }

            if (allowPostProcessing) {
                bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
            }
        }

        return bitmap;
    }

    /**
     * Shorthand for reduceImage with the Exif rotation applied.
     */
    public static Bitmap reduceImageOriented(String path, int reqWidth, int reqHeight, Bitmap.Config preferredConfig) {
        return reduceImage(path, reqWidth, reqHeight, preferredConfig, true);
    }

    /**
     * Writes srcFile into dstFile at quality 90 in the given format, turned by its Exif
     * orientation plus relativeDegrees, replacing any existing file. On OutOfMemoryError it
     * retries with the next larger inSampleSize, up to 10 decodes, so the result may be smaller
     * than the source. Returns true only after a successful write; every other exit, including any
     * Throwable, returns false.
     */
    public static boolean rotateImage(File srcFile, File dstFile, int relativeDegrees, Bitmap.CompressFormat format) {
        try {
            if (!srcFile.exists()) {
                return false;
            }

            final String srcPath = srcFile.getAbsolutePath();

            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(srcPath, options);

            final int srcWidth = options.outWidth;
            final int srcHeight = options.outHeight;
            if (srcWidth <= 0 || srcHeight <= 0) {
                return false;
            }

            // Exif
            int degrees = 0;
            // A missing or unreadable tag keeps degrees at 0, so only relativeDegrees applies. The
            // sum is then taken modulo 360: Exif 90 plus relative 270 gives 0, and a negative sum
            // stays negative, which postRotate treats as counter-clockwise.
            try {
                ExifInterface exif = new ExifInterface(srcPath);
                int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, 0);
                degrees = orientation == ExifInterface.ORIENTATION_ROTATE_90 ? 90 :
                        orientation == ExifInterface.ORIENTATION_ROTATE_180 ? 180 :
                                orientation == ExifInterface.ORIENTATION_ROTATE_270 ? 270 : 0;
            } catch (Exception ex) {
                /* noop */
            }

            // Calculate expected rotation
            degrees = (degrees + relativeDegrees) % 360;

            options.inJustDecodeBounds = false;
            options.inSampleSize = 1;
            options.inPurgeable = true;
            options.inInputShareable = true;
            options.inDither = true;

            // At most ten attempts, with inSampleSize going 1, 2, 3 and so on. Because the decoder
            // rounds down to powers of two, 2 and 3 decode at the same size.
            final int maxTries = 10;
            int retryCount = 0;
            boolean allowRetry = false;

            do {
                allowRetry = false;
                Bitmap bitmap = null;

                try {
                    // rotated bitmap
                    try {
                        // Decoding can still fail after the bounds check, for example on a
                        // truncated file; that returns false without retrying.
                        bitmap = BitmapFactory.decodeFile(srcPath, options);
                        if (bitmap == null) {
                            return false;
                        }

                        Matrix matrix = new Matrix();
                        matrix.postRotate(degrees, bitmap.getWidth() / 2f, bitmap.getHeight() / 2f);

                        Bitmap rotated = null;
                        try {
                            // createBitmap may return the source bitmap itself when the matrix
                            // changes nothing, as with 0 degrees. The isRecycled checks in both
                            // finally blocks keep that shared object from being recycled twice.
                            rotated = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
                            if (rotated == null) {
                                return false;
                            }

                            // Uses the same monitor as convertToJpeg, so writes from these two
                            // methods are serialised.
                            synchronized (ImageUtils.class) {
                                FileOutputStream out = null;

                                if (dstFile.exists()) {
                                    dstFile.delete();
                                }

                                if (!dstFile.getParentFile().exists()) {
                                    dstFile.getParentFile().mkdirs();
                                }

                                try {
                                    try {
                                        out = new FileOutputStream(dstFile);
                                        rotated.compress(format, 90, out);
                                    } finally {
                                        if (out != null) {
                                            out.close();
                                        }
                                    }
                                } catch (IOException ex) {
                                    if (BuildConfigReader.debug) { Log.e(LOG_TAG, "Failed to rotate image.", ex); }
                                    return false;
                                }
                            }
                            // Returning from inside the try still runs both finally blocks, which
                            // recycle the rotated and decoded bitmaps.
                            return true;
                        } finally {
                            if (rotated != null && !rotated.isRecycled()) {
                                rotated.recycle();
                            }
                        }
                    } catch (OutOfMemoryError outOfMemory) {
                        // flg allow retry
                        allowRetry = true;
                        // Only OutOfMemoryError triggers a retry. The outer finally recycles any
                        // bitmap decoded in this attempt before the next loop.
                        options.inSampleSize++;
                    }
                } finally {
                    if (bitmap != null && !bitmap.isRecycled()) {
                        bitmap.recycle();
                    }
                }

                retryCount++;
            } while (allowRetry && retryCount < maxTries);
        } catch (Throwable ex) {
            /* noop */
            return false;
        }

        // Reached when the retries run out, so repeated out-of-memory failures return false.
        return false;
    }

    /**
     * Encodes the bitmap into destFile, creating or overwriting it, and closes the stream even
     * when compress throws. Failures to open or close the file surface as IOException.
     */
    public static void saveBitmap(Bitmap bitmapImage, Bitmap.CompressFormat format, int quality, File destFile) throws IOException {
        OutputStream output = new FileOutputStream(destFile);
        try {
            bitmapImage.compress(format, quality, output);
        } finally {
            output.close();
        }
    }

    /**
     * Treats a file as an image when it exists and a bounds-only decode reports positive
     * dimensions. No pixels are decoded, so the check costs no bitmap memory but does not prove
     * that the rest of the file decodes.
     */
    public static boolean isValidImage(File imageFile) {
        if (imageFile == null || !imageFile.exists()) {
            return false;
        }

        Size2 size = ImageUtils.getImageSize(imageFile.getAbsolutePath(), false);
        if (size == null) {
            return false;
        }

        return true;
    }

    /**
     * Prevents instantiation; every member is static.
     */
    private ImageUtils() {
        // noop
    }
}
