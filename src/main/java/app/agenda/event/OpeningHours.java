/*
 * Turns one opening-hours JSON element into an event: after the parent's load, it reads the "Time"
 * and "Closed" values into a display title, takes the body text from summary2, and puts the
 * address into detail.
 */
package app.agenda.event;

import android.content.Context;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.JsonNode;

import app.util.StringUtils;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class OpeningHours extends RurubuEvent {
    public String openTime;
    public String closeTime;

    public OpeningHours(Context context, JsonNode element, JsonNode detail) {
        super(context, element, detail);
    }

    @Override
    public void load(Context context, JsonNode element, JsonNode detail) {
        super.load(context, element, detail);
        openTime = StringUtils.getString(element, "Time");
        closeTime = StringUtils.getString(element, "Closed");
        // text is built from summary2 alone.
        text = StringUtils.join(new String[]{summary2}, "\n");
        // The title starts as openTime, and closeTime is added after a space only when it differs.
        // For example, open "10:00" with close "Mon" gives "10:00 Mon"; a null openTime gives
        // closeTime alone.
        title = openTime;
        if (closeTime != null && !closeTime.equals(title)) {
            title = title == null ? closeTime : title + " " + closeTime;
        }
        // That one fixed phrase is replaced by an empty title rather than shown.
        if (title != null && title.equals("施設により異なる")) {
            title = "";
        }
        this.detail = address;
    }
}
