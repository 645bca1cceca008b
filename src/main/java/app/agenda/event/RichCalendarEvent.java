/*
 * Builds an agenda row from a detailed calendar node. EventDisplayUtils.parseEventDetailJson
 * supplies the event data, whose repeat range, offsets and start time zone fill the timing fields,
 * and each read of it is guarded against a null result. The contents array is scanned for a web
 * link and a photo, the meta string yields a provider name and URL, and the decoration and
 * calendar style add icons. A final id check can set fixed and clear the date label.
 */
package app.agenda.event;

import android.content.Context;
import android.text.TextUtils;

import java.util.Iterator;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import com.fasterxml.jackson.databind.node.ArrayNode;

import app.content.ContentType;
import app.event.recur.EventData;
import app.astro.EventDisplayUtils;
import app.util.StringUtils;
import app.util.TzDateTime;

@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public class RichCalendarEvent extends EventBase {
    public EventData agendaEvent;

    @Override
    public void load(Context context, JsonNode data, JsonNode info) {
        // Stored first because parseEventDetailJson reads the node back through getNode().
        setNode(data);
        JsonNode calendar = data == null ? null : data.get("calendar");
        JsonNode event = calendar == null ? null : calendar.get("event");
        dataSource = StringUtils.getString(event, "id");
        provider = StringUtils.getString(data, "dataModel");
        ownerId = calendar == null ? null : StringUtils.getString(calendar, "id");

        TzDateTime now = new TzDateTime();
        now.setNow();
        int today = now.getJulianDay();
        this.agendaEvent = EventDisplayUtils.parseEventDetailJson(getNode());
        this.sourceName = agendaEvent == null ? null : agendaEvent.title;
        this.summary = agendaEvent == null ? null : agendaEvent.summary;
        this.detail = agendaEvent == null ? null : agendaEvent.location;
        fallbackTitle = buildDateLabel(context, today, agendaEvent);
        this.place = StringUtils.getString(calendar, "name");
        finished = EventDisplayUtils.isShownToday(agendaEvent);
        this.startMillis = agendaEvent == null ? null : agendaEvent.repeatStart;
        this.endMillis = agendaEvent == null ? null : agendaEvent.repeatUntil;
        // repeating is true only when the parsed event has no start offset, and multiDay only when
        // it has no end offset; a null event clears both.
        this.repeating = agendaEvent != null && agendaEvent.startOffset == null;
        this.multiDay = agendaEvent != null && agendaEvent.endOffset == null;
        this.timeZone = agendaEvent == null ? null : agendaEvent.startTimeZone;

        if(data != null) {
            imageUrl = StringUtils.getString(data, "useAttributeId");
        }

        // contentsからリンクと画像を抽出
        category = null;
        // Cleared before the scan, so an event without contents ends up with no link, link text or
        // image.
        code = null;
        shortName = null;
        linkText = null;
        JsonNode contents = event == null ? null : event.get("contents");
        if(contents instanceof ArrayNode) {
            Iterator<JsonNode> iterator = contents.elements();
            while(iterator.hasNext()) {
                JsonNode content = iterator.next();
                if(content == null || content.isNull()) {
                    continue;
                }
                // Each element is classified by its type string. A WEBLINK sets the URL, link text
                // and text style, a photo type sets the image URI, and other types are skipped.
                ContentType type = ContentType.valueOfSelf(StringUtils.getString(content, "type"));
                JsonNode json = content.get("value");
                if(ContentType.WEBLINK.equals(type)) {
                    category = StringUtils.getString(json, "url");
                    // appearance is null when value is missing or JSON null, and the text lookups
                    // below then receive null.
                    JsonNode appearance = json == null || json.isNull() ? null : json.get("appearance");
                    code = StringUtils.getString(appearance, "text");
                    linkText = StringUtils.getString(appearance, "textStyle");
                } else if(ContentType.PHOTO.equals(type) || ContentType.QUATEFEN_PHOTO.equals(type)) {
                    shortName = StringUtils.getString(json, "uri");
                }
                // Stops once both a link URL and an image are known. Until then, a later element
                // of the same type overwrites the earlier one.
                if(!TextUtils.isEmpty(category) && !TextUtils.isEmpty(shortName)) {
                    break;
                }
            }
        }

        // コンテンツプロバイダ
        String meta = this.colorCode = StringUtils.getString(data, "meta");
        try {
            if(!TextUtils.isEmpty(meta)) {
                // Parses colorCode, which holds the same raw string as meta.
                JsonNode metaJson = jsonParser.readValue(colorCode, JsonNode.class);
                if(metaJson != null) {
                    JsonNode providerJson = metaJson.get("provider");
                    if(providerJson != null) {
                        note = StringUtils.getString(providerJson, "name");
                        this.iconUrl = StringUtils.getString(providerJson, "url");
                    }
                }
            }
            // A provider name starting with this prefix is cleared together with its URL, so the
            // row shows no provider.
            if(note != null && note.startsWith("ジョルテ")) {
                note = null;
                this.iconUrl = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // デコレーション装飾あり
        JsonNode decorationJson = event == null ? null : event.get("decoration");
        this.decorationIcon = StringUtils.getString(decorationJson, "iconUrl");
        // アイコンあり
        JsonNode extensionJson = calendar == null ? null : calendar.get("extension");
        JsonNode styleJson = extensionJson == null ? null : extensionJson.get("style");
        this.icon = StringUtils.getString(styleJson, "icon");

        // Runs last so the cleared date label is not overwritten by the assignments above.
        applyPromoOverride();
    }

    private static final ObjectMapper jsonParser = new ObjectMapper();

    /**
     * When hasMatchingId matches the fixed id, this sets fixed and drops fallbackTitle.
     */
    private void applyPromoOverride() {
        if (hasMatchingId("576ca8f6e4b071ebb9fc9962")) {
            this.fixed = true;
            this.fallbackTitle = null;
        }
    }

    public RichCalendarEvent(Context context, JsonNode data) {
        super(context, data, null);
    }
}
