/*
 * Carries one content item of an event in three forms: the api ContentItem, whose value is kept
 * here as a JSON string, the EventContent database record, and a Parcel. loadFrom and toModel
 * convert to and from the model with the StringUtils JSON helpers, and loadFromRecord copies a
 * stored record. toEventContent builds a record whose searchText comes from buildSummary.
 * buildSummary reads the JSON value through ContentStorage according to the content type and joins
 * the pieces into one line.
 */
package com.quatefen.open.events;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.quatefen.sdk_db.QuatefenContract;
import com.quatefen.sdk_ui.model.AbstractViewValue;

import api.model.ContentItem;
import app.content.AttachmentItem;
import app.content.ContentType;
import app.content.TextItem;
import app.content.WeblinkItem;
import agreement.ContentStorage;
import app.util.ParcelUtils;
import app.util.StringUtils;

import java.util.ArrayList;
import java.util.List;
import com.fasterxml.jackson.databind.JsonNode;

/**
 * 追加コンテンツモデルクラス
 */
public class ViewContent extends AbstractViewValue {
    /**
     * Database row ID. loadFrom resets it to null, so content built from the model has none.
     */
    public Long rowId;
    public String type;
    public String contentId;

    public String value;
    /**
     * Filled only from a database record or a parcel; loadFrom sets it to null.
     */
    public String localValue;

    /**
     * 単一行に平坦化する（改行削除）
     * @param source
     * @return
     */
    private static String flattenLine(String source) {
        // CRLF is replaced before a lone LF, so "a\r\nb" becomes "a b" with one space; in the
        // other order the \r would remain. A lone \r is left as it is, and null or empty input
        // returns null.
        return TextUtils.isEmpty(source) ? null : source.replace("\r\n", " ").replace("\n", " ");
    }

    /**
     * コンテンツ種別・内容からサマリーテキストを出力する。
     */
    private String buildSummary() {
        ContentType contentType = ContentType.valueOfSelf(type);
        // A type string that ContentType does not recognise gives a null summary rather than an
        // exception.
        if (contentType == null) {
            return null;
        }
        String summary = null;
        // Pieces are collected and then joined with single spaces, so a weblink with url u and
        // appearance text t gives "u t". A missing or empty piece simply drops out.
        List<String> summaries = new ArrayList<>();
        switch (contentType) {
            case TEXT: {
                TextItem value = ContentStorage.loadTextItem(this.value);
                if (value != null) {
                    String text = flattenLine(value.text);
                    if (!TextUtils.isEmpty(text)) {
                        summaries.add(text);
                    }
                }
                break;
            }
            case WEBLINK: {
                WeblinkItem value = ContentStorage.loadWeblinkItem(this.value);
                if (value != null) {
                    String url = flattenLine(value.url);
                    if (!TextUtils.isEmpty(url)) {
                        summaries.add(url);
                    }
                    if (value.appearance != null) {
                        String text = flattenLine(value.appearance.text);
                        if (!TextUtils.isEmpty(text)) {
                            summaries.add(text);
                        }
                    }
                }
                break;
            }
            case QUATEFEN_ATTACHMENT: {
                AttachmentItem value = ContentStorage.loadAttachmentItem(this.value);
                if (value != null) {
                    String name = flattenLine(value.name);
                    if (!TextUtils.isEmpty(name)) {
                        summaries.add(name);
                    }
                }
                break;
            }
            // These types add no text, so their summary is null.
            case BREAK:
            case PHOTO:
            case QUATEFEN_PHOTO: {
                break;
            }
            default: {
                throw new RuntimeException(String.format("Unimplemented type. [%s (%s)]", contentType.name(), contentType.value()));
            }
        }
        // An empty list gives null, not an empty string.
        if (summaries.size() > 0) {
            summary = TextUtils.join(" ", summaries);
        }
        return summary;
    }

    /**
     * Appends in the order rowId, type, value, localValue, contentId, with no separator; this
     * differs from the declaration order.
     */
    @Override
    protected StringBuilder buildContent() {
        StringBuilder strBuf = new StringBuilder();
        strBuf.append(toLongString(rowId));
        strBuf.append(nullToEmpty(type));
        strBuf.append(nullToEmpty(value));
        strBuf.append(nullToEmpty(localValue));
        strBuf.append(nullToEmpty(contentId));
        return strBuf;
    }

    @Override
    protected String toLogString() {
        String str = "_id=" + rowId;
        str += ", type=" + type;
        str += ", value=" + value;
        str += ", localValue=" + localValue;
        str += ", contentId=" + contentId;
        return str;
    }

    /**
     * Loads content from model.
     * @param content
     */
    public void loadFrom(ContentItem content) {
        // rowId and localValue are cleared because a model item carries neither. The model value,
        // whatever JSON structure it holds, is stored as a string.
        this.rowId = null;
        this.contentId = content.id;
        this.type = content.type;
        this.value = StringUtils.toJsonString(content.value);
        this.localValue = null;
    }

    /**
     * Loads content from record.
     * @param content
     */
    public void loadFromRecord(QuatefenContract.EventContent content) {
        this.rowId = content.rowId;
        this.contentId = content.contentId;
        this.type = content.type;
        this.value = content.value;
        this.localValue = content.localValue;
    }

    /**
     * Translates to model.
     * @return Model object.
     */
    public ContentItem toModel() {
        ContentItem content = new ContentItem();
        content.id = this.contentId;
        content.type = this.type;
        // Parses the stored JSON string back into a JsonNode, which reverses the toJsonString call
        // in loadFrom.
        content.value = StringUtils.fromJson(this.value, JsonNode.class);
        return content;
    }

    /**
     * イベントコンテンツレコードに変換する
     * @param eventRowId イベントレコードID
     * @return イベントコンテンツレコード
     */
    public QuatefenContract.EventContent toEventContent(Long eventRowId, int contentType) {
        // The contentType argument is stored as the sequence of the record, not as its type; the
        // type comes from this.type.
        QuatefenContract.EventContent eventContent = new QuatefenContract.EventContent();
        eventContent.rowId = this.rowId;
        eventContent.eventRowId = eventRowId;
        eventContent.contentId = this.contentId;
        eventContent.sequence = contentType;
        eventContent.type = this.type;
        eventContent.value = this.value;
        eventContent.localValue = this.localValue;
        // The summary is stored as search_text. buildSummary throws for a content type that has no
        // case there.
        eventContent.searchText = buildSummary();
        return eventContent;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        ParcelUtils.writeLongObject(dest, this.rowId);
        ParcelUtils.writeString(dest, this.type);
        ParcelUtils.writeString(dest, this.value);
        ParcelUtils.writeString(dest, this.localValue);
        ParcelUtils.writeString(dest, this.contentId);
    }

    /**
     * Constructor.
     */
    public ViewContent() {
        // The cast selects the String constructor, because a bare null would also match the
        // private Parcel constructor.
        this((String)null);
    }

    /**
     * Constructor.
     * @param type
     */
    public ViewContent(String type) {
        this(type, null);
    }

    /**
     * Constructor.
     * @param type
     * @param contentId
     */
    public ViewContent(String type, String contentId) {
        super();
        this.type = type;
        this.contentId = contentId;
    }

    /**
     * Constructor for Parcelable.
     * @param src
     */
    private ViewContent(Parcel src) {
        // The read order must match writeToParcel: rowId, type, value, localValue, contentId.
        this.rowId = ParcelUtils.readLongObject(src);
        this.type = ParcelUtils.readString(src);
        this.value = ParcelUtils.readString(src);
        this.localValue = ParcelUtils.readString(src);
        this.contentId = ParcelUtils.readString(src);
    }

    /**
     * Parcelable.Creator implementation.
     */
    public static final Parcelable.Creator<ViewContent> CREATOR = new Parcelable.Creator<ViewContent>() {
        @Override
        public ViewContent createFromParcel(Parcel source) {
            return new ViewContent(source);
        }

        @Override
        public ViewContent[] newArray(int size) {
            return new ViewContent[size];
        }
    };

}
