/*
 * Runs the base load and then overrides it from a news layout: a main image, main text and a
 * nested Date object with StartDate, EndDate, Period and Notice. The title becomes the period
 * followed by the notice. Timing is reparsed from the nested dates, and the link is built from the
 * article id, with the provider URL as fallback.
 */
package app.agenda.event;

import android.content.Context;
import android.text.TextUtils;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

import com.fasterxml.jackson.databind.JsonNode;

import app.util.StringUtils;
import app.util.TzDateTime;

@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public class RurubuNewsEvent extends RurubuEvent {
    public String mainImage;
    public String startDate;
    public String endDate;
    public String mainText;
    public String notice;

    @Override
    public void load(Context context, JsonNode data, JsonNode info) {
        super.load(context, data, info);
        mainImage = StringUtils.getString(data, "MainImage");
        mainText = StringUtils.getString(data, "MainText");
        JsonNode dateJson = data == null ? null : data.get("Date");
        startDate = StringUtils.getString(dateJson, "StartDate");
        endDate = StringUtils.getString(dateJson, "EndDate");
        title = StringUtils.getString(dateJson, "Period");
        notice = StringUtils.getString(dateJson, "Notice");

        category = null;
        summary = StringUtils.join(new String[] {
                mainText
        }, "\n");
        if(!TextUtils.isEmpty(mainImage)) {
            shortName = mainImage;
        }
        // Built only when rawId is non-null; otherwise the provider URL from info is used.
        category = rawId == null ? null : "http://www.rurubu.com/news/detail.aspx?ArticleID=" + rawId + "&utm_source=sampleapp&utm_medium=app&utm_campaign=sample";
        if(TextUtils.isEmpty(category)) {
            category = providerUrl;
        }

        if(notice == null) {
            notice = "";
        }
        // An empty Period gives just the notice; otherwise a space joins them, so Period X and
        // Notice Y give "X Y", and a missing notice leaves a trailing space.
        title = TextUtils.isEmpty(title) ? notice : title + " " + notice;

        try {
            // Dates that fail the full date-time pattern keep the timing already set from StartDay
            // and EndDay by super.load.
            TzDateTime dateTime = parseDateTime(startDate);
            this.startMillis = dateTime.getMillis(false);
            if(dateTime.hour == 0 && dateTime.minute==0 && dateTime.second == 0) {
                this.repeating = true;
            }
        } catch (Exception e) {}
        try {
            TzDateTime dateTime = parseDateTime(endDate);
            this.endMillis = dateTime.getMillis(false);
            if(dateTime.hour == 0 && dateTime.minute==0 && dateTime.second == 0) {
                this.multiDay = true;
            }
        } catch (Exception e) {}

        // The base record's StartDay stays the date label, not the nested StartDate.
        fallbackTitle = startDay;
    }

    public RurubuNewsEvent(Context context, JsonNode data, JsonNode info) {
        super(context, data, info);
    }
}
