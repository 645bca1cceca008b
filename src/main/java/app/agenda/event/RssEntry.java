/*
 * Turns a feed item into an enabled, finished row. After the base load it reads guid, pubDate and
 * category from the stored meta tree. It then reformats pubDate into a localized short date plus
 * time of day and uses it as the date label. The provider name from meta becomes code.
 */
package app.agenda.event;

import android.content.Context;
import android.text.format.DateUtils;

import java.util.Date;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import app.astro.DateTimeUtil;
import app.util.StringUtils;

@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public class RssEntry extends EventRecord {
    protected static final ObjectMapper jsonParser2 = new ObjectMapper();

    public String guid;
    public String pubDate;

    @Override
    public void load(Context context, JsonNode data, JsonNode info) {
        // Must run first: it fills the meta tree read below and note, which code reuses.
        super.load(context, data, info);
        JsonNode calendar = data == null ? null : data.get("calendar");
        JsonNode event = calendar == null ? null : calendar.get("event");
        this.enabled = true;
        this.provider = "fisco";

        JsonNode rss = getMetaTree();
        if(rss != null) {
            guid = StringUtils.getString(rss, "guid");
            pubDate = StringUtils.getString(rss, "pubDate");
            place = StringUtils.getString(rss, "category");
        }

        try {
            // Date.parse throws on text it cannot read, and the catch then keeps the raw pubDate
            // as the label.
            long timeMillis = Date.parse(pubDate);
            // Gives an abbreviated-month date, then a space, then the time of day from
            // DateTimeUtil.
            pubDate = DateUtils.formatDateTime(context, timeMillis, DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_MONTH)
                    + " " + DateTimeUtil.formatTimeOfDay(context, timeMillis);
        } catch (Exception e) {
            // ignore parse errors
        }
        fallbackTitle = pubDate;
        code = note;
        finished = true;
    }

    public RssEntry(Context context, JsonNode data, JsonNode info) {
        super(context, data, info);
    }
}
