/*
 * Computes where per-entry calendar images live, under two roots: an app files directory and the
 * app cache directory. Every path has the form root/seqNo/id/imageName, and one seqNo, read from a
 * .seqno file in the files root, serves both roots. The roots and seqNo are static and created
 * lazily under one shared class lock. No shown code resets them, so once set they stay fixed for
 * the life of the process.
 */
package agreement;

import android.content.Context;

import app.util.ExifConfig;
import types.ImageType;

import java.io.File;

public class CalendarImageFiles extends SeqnoReader {
    /**
     * Read once from the .seqno file and then reused, so the files tree and the cache tree embed
     * the same number.
     */
    private static Long seqNo;
    private static File externalResDir;
    private static File cacheResDir;

    /**
     * Builds "/seqNo/id" and resolves it under basePath, since File places a child that starts
     * with a slash beneath the parent. Example: seqNo 3 and id 42 under root R give R/3/42.
     */
    private static File resolveEntryDir(Context context, File basePath, long id) {
        StringBuilder builder = new StringBuilder("/");
        builder.append(getSeqNo(context)).append("/");
        builder.append(id);
        return new File(basePath, builder.toString());
    }

    /**
     * All three listed types resolve under the files root, never the cache. Any other ImageType
     * returns null, and a null imageType throws NullPointerException at the switch.
     */
    public static File getImageFile(Context context, long id, ImageType imageType) {
        switch(imageType) {
            case ICON:
                return getExternalIconImage(context, id);
            case COVER_IMAGE:
                return getExternalCoverImage(context, id);
            case BACKGROUND:
                return getExternalBackgroundImage(context, id);
        }
        return null;
    }

    public static File getExternalResDir(Context context) {
        if (externalResDir == null) {
            synchronized (ContentStorage.class) {
                if (externalResDir == null) {
                    // When ExifConfig.enabled is set the root sits under
                    // getExternalFilesDir(null), otherwise under the internal files dir. The
                    // choice is made once and cached.
                    File baseResDir = ExifConfig.enabled ?
                            context.getExternalFilesDir(null) : context.getFilesDir();
                    externalResDir = new File(baseResDir, "quatefen/calendar/res");
                }
            }
        }
        return externalResDir;
    }

    private static long getSeqNo(Context context) {
        if(seqNo == null) {
            synchronized (ContentStorage.class) {
                if(seqNo == null) {
                    // The sequence file is always read from the files root, so even a cache path
                    // request resolves the files root first.
                    seqNo = readSeqno(new File(getExternalResDir(context), ".seqno"));
                }
            }
        }
        return seqNo;
    }

    public static File getCacheResDir(Context context) {
        if (cacheResDir == null) {
            synchronized (ContentStorage.class) {
                if (cacheResDir == null) {
                    File baseResDir = context.getCacheDir();
                    // Uses the same relative subpath as the files root, so an entry's cache dir
                    // and files dir differ only in their root.
                    cacheResDir = new File(baseResDir, "quatefen/calendar/res");
                }
            }
        }
        return cacheResDir;
    }

    public static File getExternalBackgroundImage(Context context, long id) {
        return new File(getExternalEntryDir(context, id), "calendar_bg_image");
    }

    public static File getCacheBackgroundImage(Context context, long id) {
        return new File(getCacheEntryDir(context, id), "calendar_bg_image");
    }

    public static File getExternalCoverImage(Context context, long id) {
        return new File(getExternalEntryDir(context, id), "calendar_cover_image");
    }

    public static File getExternalIconImage(Context context, long id) {
        return new File(getExternalEntryDir(context, id), "calendar_icon_image");
    }

    public static File getCacheIconImage(Context context, long id) {
        return new File(getCacheEntryDir(context, id), "calendar_icon_image");
    }

    public static File getExternalEntryDir(Context context, long id) {
        return resolveEntryDir(context, getExternalResDir(context), id);
    }

    public static File getCacheEntryDir(Context context, long id) {
        return resolveEntryDir(context, getCacheResDir(context), id);
    }
}
