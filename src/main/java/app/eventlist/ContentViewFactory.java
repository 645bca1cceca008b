/*
 * Turns stored content records and tag records into Android content views. createContentView and
 * createEventContentView test the record's type against each view class in a fixed order, load the
 * matching item from ContentStorage with the record's value as the key, and pass the item's fields
 * to one of the thin create wrappers, which forward to each view's static create. A missing item
 * or missing appearance data becomes null arguments, not an error. A type that matches no branch
 * yields an incompatible-content view. The event-based helpers at the end only take the sync
 * account from an event and delegate.
 */
package app.eventlist;

import android.content.Context;

import com.quatefen.agenda.R;
import com.quatefen.open.events.ViewContent;
import com.quatefen.open.events.ViewEvent;
import com.quatefen.open.events.ViewTag;
import com.quatefen.sdk_db.QuatefenContract;
import com.quatefen.sdk_ui.view.content.BaseContentView;
import com.quatefen.sdk_ui.view.content.BreakContentView;
import com.quatefen.sdk_ui.view.content.IncompatibleContentView;
import com.quatefen.sdk_ui.view.content.QuatefenAttachmentContentView;
import com.quatefen.sdk_ui.view.content.QuatefenPhotoContentView;
import com.quatefen.sdk_ui.view.content.TagContentView;
import com.quatefen.sdk_ui.view.content.PhotoContentView;
import com.quatefen.sdk_ui.view.content.TextContentView;
import com.quatefen.sdk_ui.view.content.WeblinkContentView;

import agreement.ContentStorage;
import app.content.AttachmentItem;
import app.content.ImageSize;
import app.content.QuatefenPhotoItem;
import app.content.LinkStyle;
import app.content.PhotoItem2;
import app.content.TextItem;
import app.content.WeblinkItem;
import app.event.recur.EventData;

/**
 * コンテンツを表示するViewの生成
 */
public class ContentViewFactory {

    /**
     * A new random id (UUID) for a content added here; callers retry while it is taken.
     */
    public static String getDefaultString() {
        // Each call builds a fresh random version 4 UUID string; uniqueness is only probabilistic.
        return java.util.UUID.randomUUID().toString();
    }

    /**
     * Fills both hints from string resources, the hint shown while focused and the one shown
     * without focus, then delegates to the six-argument overload.
     */
    public static TextContentView createTextView(final Context context, final boolean editable, final String resourceId, String value) {
        return createTextView(context, editable, resourceId, value, context.getString(R.string.content_text_hint), context.getString(R.string.content_text_no_focus_hint));
    }

    /**
     * Forwards all arguments unchanged. focusHint and blurHint let a caller replace the resource
     * hints that the shorter overload supplies.
     */
    public static TextContentView createTextView(final Context context, final boolean readOnly, final String resourceId, final String value, final String focusHint, final String blurHint) {
        return TextContentView.create(context, readOnly, resourceId, value, focusHint, blurHint);
    }

    public static BreakContentView createBreakView(final Context context, final boolean readOnly, final String resourceId) {
        return BreakContentView.create(context, readOnly, resourceId);
    }

    /**
     * createContentView passes the account name as authToken. frame and size are boxed and may be
     * null when the stored item has no appearance block.
     */
    public static QuatefenPhotoContentView createQuatefenPhotoView(final Context context, final boolean readOnly, final String resourceId, final String mimeType, final String remoteUri, final String authToken, final String localUri, final Boolean frame, final ImageSize size) {
        return QuatefenPhotoContentView.create(context, readOnly, resourceId, mimeType, remoteUri, authToken, localUri, frame, size);
    }

    public static PhotoContentView createPhotoView(final Context context, final boolean readOnly, final String resourceId, final String mimeType, final String remoteUri) {
        return PhotoContentView.create(context, readOnly, resourceId, mimeType, remoteUri);
    }

    /**
     * style and preview are boxed and may be null when the stored weblink item has no appearance
     * block.
     */
    public static WeblinkContentView createWeblinkView(final Context context, final boolean readOnly, final String resourceId, final String url, final String text, final LinkStyle style, final Boolean preview) {
        return WeblinkContentView.create(context, readOnly, resourceId, url, text, style, preview);
    }

    public static QuatefenAttachmentContentView createAttachmentView(final Context context, final boolean readOnly, final String resourceId, final String mimeType, final String url, final String name) {
        return QuatefenAttachmentContentView.create(context, readOnly, resourceId, mimeType, url, name);
    }

    public static TagContentView createTagView(final Context context, final boolean readOnly, final String resourceId, final String tagText) {
        return TagContentView.create(context, readOnly, resourceId, tagText);
    }

    /**
     * Returns null for a null record. The first matching predicate wins, in this order: text,
     * break, the first photo kind, the plain photo kind, weblink, attachment. The order decides
     * the view whenever a type satisfies more than one check.
     */
    public static BaseContentView createContentView(final Context context, final boolean editable, final String accountName, final ViewContent content) {
        if (content == null) {
            return null;
        }
        if (TextContentView.isContentType(content.type)) {
            // content.value is both the storage key for the item and the view's resource id. If
            // the item cannot be loaded, the view is still built, with null text.
            TextItem item = ContentStorage.loadTextItem(content.value);
            return createTextView(context, editable, content.value, item == null ? null : item.text);
        } else if (BreakContentView.isBreakType(content.type)) {
            return createBreakView(context, editable, content.value);
        } else if (QuatefenPhotoContentView.isPhotoType(content.type)) {
            QuatefenPhotoItem item = ContentStorage.loadQuatefenPhotoItem(content.value);
            // The record's localValue is passed next to the stored remote uri. frame and size fall
            // back to null when either the item or its appearance is missing, so
            // ImageSize.valueOfSelf runs only when an appearance is present.
            return createQuatefenPhotoView(context, editable, content.value, item == null ? null : item.mimeType, item == null ? null : item.uri, accountName, content.localValue,
                    item == null || item.appearance == null ? null : item.appearance.frame,
                    item == null || item.appearance == null ? null : ImageSize.valueOfSelf(item.appearance.size));
        } else if (PhotoContentView.isContentType(content.type)) {
            PhotoItem2 item = ContentStorage.loadPhotoItem2(content.value);
            return createPhotoView(context, editable, content.value, item == null ? null : item.mimeType, item == null ? null : item.uri);
        } else if (WeblinkContentView.isContentType(content.type)) {
            WeblinkItem item = ContentStorage.loadWeblinkItem(content.value);
            // Each appearance field is guarded on its own. For example, a stored link with no
            // appearance gives a view with its url but null text, style and preview.
            return createWeblinkView(context, editable, content.value, item == null ? null : item.url,
                    item == null || item.appearance == null ? null : item.appearance.text,
                    item == null || item.appearance == null ? null : LinkStyle.valueOfSelf(item.appearance.textStyle),
                    item == null || item.appearance == null ? null : item.appearance.preview);
        } else if (QuatefenAttachmentContentView.isAttachmentType(content.type)) {
            AttachmentItem item = ContentStorage.loadAttachmentItem(content.value);
            return createAttachmentView(context, editable, content.value, item == null ? null : item.mimeType, item == null ? null : item.uri,
                    item == null ? null : item.name);
        } else {
            // An unknown type still gets a view keyed by content.value rather than null, so a
            // caller that builds one view per record still gets one for this record.
            return IncompatibleContentView.create(context, editable, content.value);
        }
    }

    /**
     * Same dispatch as createContentView, for a stored EventContent.
     */
    public static BaseContentView createEventContentView(final Context context, final boolean editable, final String accountName, final QuatefenContract.EventContent content) {
        // Repeats the branch order of createContentView for the stored record class. A change to
        // one dispatch must be copied to the other to keep both record kinds rendering alike.
        if (content == null) {
            return null;
        }
        if (TextContentView.isContentType(content.type)) {
            TextItem item = ContentStorage.loadTextItem(content.value);
            return createTextView(context, editable, content.value, item == null ? null : item.text);
        } else if (BreakContentView.isBreakType(content.type)) {
            return createBreakView(context, editable, content.value);
        } else if (QuatefenPhotoContentView.isPhotoType(content.type)) {
            QuatefenPhotoItem item = ContentStorage.loadQuatefenPhotoItem(content.value);
            return createQuatefenPhotoView(context, editable, content.value, item == null ? null : item.mimeType, item == null ? null : item.uri, accountName, content.localValue,
                    item == null || item.appearance == null ? null : item.appearance.frame,
                    item == null || item.appearance == null ? null : ImageSize.valueOfSelf(item.appearance.size));
        } else if (PhotoContentView.isContentType(content.type)) {
            PhotoItem2 item = ContentStorage.loadPhotoItem2(content.value);
            return createPhotoView(context, editable, content.value, item == null ? null : item.mimeType, item == null ? null : item.uri);
        } else if (WeblinkContentView.isContentType(content.type)) {
            WeblinkItem item = ContentStorage.loadWeblinkItem(content.value);
            return createWeblinkView(context, editable, content.value, item == null ? null : item.url,
                    item == null || item.appearance == null ? null : item.appearance.text,
                    item == null || item.appearance == null ? null : LinkStyle.valueOfSelf(item.appearance.textStyle),
                    item == null || item.appearance == null ? null : item.appearance.preview);
        } else if (QuatefenAttachmentContentView.isAttachmentType(content.type)) {
            AttachmentItem item = ContentStorage.loadAttachmentItem(content.value);
            return createAttachmentView(context, editable, content.value, item == null ? null : item.mimeType, item == null ? null : item.uri,
                    item == null ? null : item.name);
        } else {
            return IncompatibleContentView.create(context, editable, content.value);
        }
    }

    public static BaseContentView createViewEventContentView(final Context context, final boolean editable, final ViewEvent event, final ViewContent content) {
        // A null event gives a null account name, which only the photo branch uses.
        return createContentView(context, editable, event == null ? null : event.syncAccount, content);
    }

    /**
     * A null tag record returns null; otherwise only its tag text is used.
     */
    public static BaseContentView createTagView(final Context context, final boolean editable, final String resourceId, final ViewTag tagItem) {
        if (tagItem == null) {
            return null;
        }
        return createTagView(context, editable, resourceId, tagItem.tag);
    }

    /**
     * Same as the ViewTag overload, but reads the tag text from a stored EventTag.
     */
    public static BaseContentView createEventTagView(final Context context, final boolean editable, final String resourceId, final QuatefenContract.EventTag tagItem) {
        if (tagItem == null) {
            return null;
        }
        return createTagView(context, editable, resourceId, tagItem.tag);
    }

    public static BaseContentView createEventContentViewFor(final Context context, final boolean editable, final EventData eventData, final QuatefenContract.EventContent content) {
        // The EventData supplies the sync account. A null eventData gives a null account instead
        // of failing.
        return createEventContentView(context, editable, eventData == null ? null : eventData.syncAccount, content);
    }
}
