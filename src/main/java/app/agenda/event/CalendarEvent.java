/*
 * Turns a calendar JSON node into an agenda row. It reads ids from data.calendar.event, passes the
 * stored node to EventDisplayUtils.parseEventJson, and copies the parsed title, summary and
 * location into the base fields. The date label is built against today's Julian day. The icon
 * field prefers the parsed icon id over the photo URI. Only the first element of the event's url
 * and urlString arrays is kept.
 */
package app.agenda.event;

import android.content.Context;
import android.text.TextUtils;

import java.util.Iterator;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

import com.fasterxml.jackson.databind.JsonNode;

import app.astro.EventDisplayUtils;
import app.event.recur.EventData;
import app.util.StringUtils;
import app.util.TzDateTime;

@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public class CalendarEvent extends EventBase {
    @Override
    public void load(Context context, JsonNode data, JsonNode info) {
        // setNode must run first because parseEventJson reads the node back through getNode().
        setNode(data);
        JsonNode calendar = data == null ? null : data.get("calendar");
        JsonNode event = calendar == null ? null : calendar.get("event");
        dataSource = StringUtils.getString(event, "id");
        provider = StringUtils.getString(data, "dataModel");

        TzDateTime now = new TzDateTime();
        now.setNow();
        int today = now.getJulianDay();
        EventData agendaEvent = EventDisplayUtils.parseEventJson(getNode());
        sourceName = agendaEvent.title;
        summary = agendaEvent.summary;
        detail = agendaEvent.location;
        fallbackTitle = buildDateLabel(context, today, agendaEvent);
        place = StringUtils.getString(calendar, "title");
        finished = EventDisplayUtils.isShownToday(agendaEvent);

        // An icon id wins over a photo URI; when both are empty, shortName keeps the value it
        // already had.
        if(!TextUtils.isEmpty(agendaEvent.iconId)) {
            shortName = agendaEvent.iconId;
        } else if(!TextUtils.isEmpty(agendaEvent.photoUri)) {
            shortName = agendaEvent.photoUri;
        }

        JsonNode urls = event == null ? null : event.get("url");
        if(urls != null && urls.isArray()) {
            Iterator<JsonNode> iterator = urls.iterator();
            JsonNode url;
            // Only the first element is used: an empty array or a JSON null element sets category
            // to null, while a missing or non-array url leaves category untouched.
            url = iterator.hasNext() ? iterator.next() : null;
            category = url == null || url.isNull() ? null : url.asText();
        }
        urls = event == null ? null : event.get("urlString");
        if(urls != null && urls.isArray()) {
            Iterator<JsonNode> iterator = urls.iterator();
            JsonNode url;
            url = iterator.hasNext() ? iterator.next() : null;
            code = url == null || url.isNull() ? null : url.asText();
        }
    }

    public CalendarEvent(Context context, JsonNode data) {
        super(context, data, null);
    }
}
