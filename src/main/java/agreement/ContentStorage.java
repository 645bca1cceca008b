/*
 * Maps content views to display labels, works out where event resource files live on disk, and
 * converts content items to and from JSON. Resource files sit under a fixed subpath of either the
 * app's external files directory or its cache directory. Both roots are built lazily once and kept
 * in static fields. Every event path also carries a sequence number read once from a ".seqno" file
 * in the external root. The JSON helpers come in pairs: a plain variant that builds its own
 * JsonConverter, and an In variant that takes one from the caller.
 */
package agreement;

import android.content.Context;
import android.text.TextUtils;

import com.quatefen.agenda.R;
import com.quatefen.sdk_db.QuatefenContract;
import com.quatefen.sdk_ui.view.content.BaseContentView;
import com.quatefen.sdk_ui.view.content.BreakContentView;
import com.quatefen.sdk_ui.view.content.IncompatibleContentView;
import com.quatefen.sdk_ui.view.content.QuatefenPhotoContentView;
import com.quatefen.sdk_ui.view.content.PhotoContentView;
import com.quatefen.sdk_ui.view.content.TagContentView;
import com.quatefen.sdk_ui.view.content.TextContentView;
import com.quatefen.sdk_ui.view.content.WeblinkContentView;

import app.content.AttachmentItem;
import app.content.BreakItem;
import app.content.ContentType;
import app.content.QuatefenPhotoItem;
import app.content.PhotoItem2;
import app.content.TextItem;
import app.content.WeblinkItem;
import app.util.StringUtils;
import json.JsonConverter;

import java.io.File;

/**
 * コンテンツ管理クラス
 *
 */
public class ContentStorage extends SeqnoReader {

    /**
     * コンテンツタイプを取得する。
     * @param view コンテンツビュー
     * @return コンテンツタイプ
     */
    public static String getContentTypeName(BaseContentView view) {
        // The first matching instanceof branch decides the label. Both photo view types get the
        // same file label, and an IncompatibleContentView gets the same unknown label as any view
        // type not listed here.
        Context context = view.getContext();
        if(view instanceof TextContentView) {
            return context.getString(R.string.content_type_text);
        } else if(view instanceof TagContentView) {
            // A tag view appends its tag text after the label: tag text "work" yields the tag
            // label followed by " : work", while empty or null tag text leaves the bare label.
            String tag = ((TagContentView) view).getTagText();
            return context.getString(R.string.content_type_tag)
                    + (TextUtils.isEmpty(tag) ? "" : " : " + tag);
        } else if(view instanceof QuatefenPhotoContentView) {
            return context.getString(R.string.content_type_file);
        } else if(view instanceof PhotoContentView) {
            return context.getString(R.string.content_type_file);
        } else if(view instanceof BreakContentView) {
            return context.getString(R.string.content_type_break);
        } else if(view instanceof WeblinkContentView) {
            return context.getString(R.string.content_type_weblink);
        } else if(view instanceof IncompatibleContentView) {
            return context.getString(R.string.content_type_unknown);
        }
        return context.getString(R.string.content_type_unknown);
    }

    /**
     * 外部ストレージ領域のリソースディレクトリファイルオブジェクトを取得する。
     */
    public static File getExternalResourceDir(Context context) {
        // Double-checked lazy initialisation: the first caller's context fixes the directory for
        // the rest of the process, and later calls ignore their context argument. This method only
        // builds the File object and does not create the directory on disk.
        if (externalResourceDir == null) {
            synchronized (ContentStorage.class) {
                if (externalResourceDir == null) {
                    File baseDir = context.getExternalFilesDir(null);
                    externalResourceDir = new File(baseDir, "quatefen/content/res");
                }
            }
        }
        return externalResourceDir;
    }
    private static File externalResourceDir;

    /**
     * コンテンツディレクトリシーケンスを取得する。
     */
    private static long getSeqno(Context context) {
        // Read once from the .seqno file in the external resource root and then cached, so later
        // changes to that file are not picked up here. Because it always reads from the external
        // root, cache-file paths carry the same number as external ones.
        if (seqno == null) {
            synchronized (ContentStorage.class) {
                if (seqno == null) {
                    File contentDir = getExternalResourceDir(context);
                    seqno = readSeqno(new File(contentDir, ".seqno"));
                }
            }
        }
        return seqno;
    }
    private static Long seqno;

    /**
     * キャッシュ領域のリソースディレクトリファイルオブジェクトを取得する。
     */
    public static File getCacheResourceDir(Context context) {
        // Same one-time caching as the external root, but under the cache directory with the same
        // subpath, so cached and external files share one layout.
        if (cacheResourceDir == null) {
            synchronized (ContentStorage.class) {
                if (cacheResourceDir == null) {
                    File baseDir = context.getCacheDir();
                    cacheResourceDir = new File(baseDir, "quatefen/content/res");
                }
            }
        }
        return cacheResourceDir;
    }
    private static File cacheResourceDir;

    /**
     * イベントのリソースファイルを特定する。
     */
    public static File getEventResourceFile(Context context, long calendarId, long eventId, String resourceId) {
        // Only builds a path; the file it names may not exist yet.
        File baseDir = getExternalResourceDir(context);
        return buildResourceFile(context, baseDir, calendarId, eventId, resourceId);
    }

    /**
     * イベントのキャッシュファイルを特定する。
     */
    public static File getEventCacheFile(Context context, long calendarId, long eventId, String resourceId) {
        // A resource and its cached copy differ only in their base directory, since both go
        // through the same layout builder.
        File baseDir = getCacheResourceDir(context);
        return buildResourceFile(context, baseDir, calendarId, eventId, resourceId);
    }

    /**
     * Layout: <baseDir>/<seqno>/<calendarId>/evt/<eventId>/<resourceId>. For example, seqno 3,
     * calendar 12, event 45 and resource "a.jpg" give ".../quatefen/content/res/3/12/evt/45/a.jpg".
     * The resourceId is appended as given.
     */
    private static File buildResourceFile(Context context, File baseDir, long calendarId, long eventId, String resourceId) {
        // The leading slash does not make the path absolute, because java.io.File joins the child
        // string under baseDir. The getSeqno call here may trigger the first read of the .seqno
        // file.
        return new File(baseDir,
                "/" + String.valueOf(getSeqno(context)) +
                        "/" + String.valueOf(calendarId) +
                        "/evt/" + String.valueOf(eventId) + "/" +
                        resourceId);
    }

    /**
     * True only for a non-null content whose type maps to QUATEFEN_PHOTO and whose localValue is
     * non-empty. Comparing from the constant side means a type lookup that yields null gives false
     * rather than throwing.
     */
    public static boolean isQuatefenPhoto(QuatefenContract.EventContent content) {
        if(content == null) {
            return false;
        }
        return ContentType.QUATEFEN_PHOTO.equals(ContentType.valueOfSelf(content.type))
                && !TextUtils.isEmpty(content.localValue);
    }

    /**
     * Empty or null JSON returns null before the converter is used, so callers must handle a null
     * item. Parsing is delegated to StringUtils with the target class.
     */
    public static BreakItem loadBreakItemIn(JsonConverter converter, String json) {
        if(TextUtils.isEmpty(json)) {
            return null;
        }
        return StringUtils.convertFromJson(converter, json, BreakItem.class);
    }

    /**
     * The plain variant builds a fresh JsonConverter on every call and delegates to the In
     * variant. Calling the In variant with a shared converter avoids a new converter per item when
     * many items are handled in a row.
     */
    public static String serializeBreakItem(BreakItem item) {
        if(item == null) {
            return null;
        }
        JsonConverter converter = new JsonConverter();
        return serializeBreakItemIn(converter, item);
    }

    /**
     * The null check is repeated because callers may reach the In variant directly. A null item
     * gives a null string, not a JSON null literal.
     */
    public static String serializeBreakItemIn(JsonConverter converter, BreakItem item) {
        if(item == null) {
            return null;
        }
        return StringUtils.convertToJsonString(converter, item);
    }

    /**
     * Empty input short-circuits to null before any converter is built; the In variant then checks
     * emptiness again and does the parsing.
     */
    public static AttachmentItem loadAttachmentItem(String json) {
        if(TextUtils.isEmpty(json)) {
            return null;
        }
        JsonConverter converter = new JsonConverter();
        return loadAttachmentItemIn(converter, json);
    }

    public static AttachmentItem loadAttachmentItemIn(JsonConverter converter, String json) {
        if(TextUtils.isEmpty(json)) {
            return null;
        }
        return StringUtils.convertFromJson(converter, json, AttachmentItem.class);
    }

    public static QuatefenPhotoItem loadQuatefenPhotoItem(String json) {
        if(TextUtils.isEmpty(json)) {
            return null;
        }
        // Built only after the empty check, so empty input never creates a converter.
        JsonConverter converter = new JsonConverter();
        return loadQuatefenPhotoItemIn(converter, json);
    }

    public static QuatefenPhotoItem loadQuatefenPhotoItemIn(JsonConverter converter, String json) {
        if(TextUtils.isEmpty(json)) {
            return null;
        }
        return StringUtils.convertFromJson(converter, json, QuatefenPhotoItem.class);
    }

    public static String serializeQuatefenPhotoItem(QuatefenPhotoItem item) {
        if(item == null) {
            return null;
        }
        JsonConverter converter = new JsonConverter();
        return serializeQuatefenPhotoItemIn(converter, item);
    }

    public static String serializeQuatefenPhotoItemIn(JsonConverter converter, QuatefenPhotoItem item) {
        if(item == null) {
            return null;
        }
        return StringUtils.convertToJsonString(converter, item);
    }

    /**
     * Same load pattern for PhotoItem2: null for empty input, otherwise a fresh converter and the
     * In variant.
     */
    public static PhotoItem2 loadPhotoItem2(String json) {
        if(TextUtils.isEmpty(json)) {
            return null;
        }
        JsonConverter converter = new JsonConverter();
        return loadPhotoItem2In(converter, json);
    }

    public static PhotoItem2 loadPhotoItem2In(JsonConverter converter, String json) {
        if(TextUtils.isEmpty(json)) {
            return null;
        }
        return StringUtils.convertFromJson(converter, json, PhotoItem2.class);
    }

    public static String serializePhotoItem2(PhotoItem2 item) {
        if(item == null) {
            return null;
        }
        JsonConverter converter = new JsonConverter();
        return serializePhotoItem2In(converter, item);
    }

    public static String serializePhotoItem2In(JsonConverter converter, PhotoItem2 item) {
        if(item == null) {
            return null;
        }
        return StringUtils.convertToJsonString(converter, item);
    }

    /**
     * Same load pattern for TextItem; the result class passed to StringUtils decides the returned
     * type.
     */
    public static TextItem loadTextItem(String json) {
        if(TextUtils.isEmpty(json)) {
            return null;
        }
        JsonConverter converter = new JsonConverter();
        return loadTextItemIn(converter, json);
    }

    public static TextItem loadTextItemIn(JsonConverter converter, String json) {
        if(TextUtils.isEmpty(json)) {
            return null;
        }
        return StringUtils.convertFromJson(converter, json, TextItem.class);
    }

    public static String serializeTextItem(TextItem item) {
        if(item == null) {
            return null;
        }
        JsonConverter converter = new JsonConverter();
        return serializeTextItemIn(converter, item);
    }

    public static String serializeTextItemIn(JsonConverter converter, TextItem item) {
        if(item == null) {
            return null;
        }
        return StringUtils.convertToJsonString(converter, item);
    }

    public static WeblinkItem loadWeblinkItem(String json) {
        if(TextUtils.isEmpty(json)) {
            return null;
        }
        JsonConverter converter = new JsonConverter();
        return loadWeblinkItemIn(converter, json);
    }

    public static WeblinkItem loadWeblinkItemIn(JsonConverter converter, String json) {
        if(TextUtils.isEmpty(json)) {
            return null;
        }
        return StringUtils.convertFromJson(converter, json, WeblinkItem.class);
    }

    /**
     * Null item gives null; otherwise a fresh converter serializes through the In variant.
     */
    public static String serializeWeblinkItem(WeblinkItem item) {
        if(item == null) {
            return null;
        }
        JsonConverter converter = new JsonConverter();
        return serializeWeblinkItemIn(converter, item);
    }

    public static String serializeWeblinkItemIn(JsonConverter converter, WeblinkItem item) {
        if(item == null) {
            return null;
        }
        return StringUtils.convertToJsonString(converter, item);
    }
}
