/*
 * Maps a record with capitalized keys such as Title, StartDay and PhotoList onto the event fields
 * without calling the base load. It reads the category name, attribute id, provider name and URL
 * from the optional info node. StartDay and EndDay are parsed with a full date-time pattern into
 * startMillis and endMillis, and a midnight time sets repeating or multiDay. The URL gains
 * campaign parameters and becomes category; subclasses call this load first and then override
 * fields.
 */
package app.agenda.event;

import android.content.Context;
import android.text.TextUtils;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

import com.fasterxml.jackson.databind.JsonNode;

import app.util.StringUtils;
import app.util.TzDateTime;

@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public class RurubuEvent extends EventRecord {
    /**
     * Only this full pattern is tried, so a value without a time part fails to parse.
     */
    static final DateFormat dateTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    public String rawId;
    public String address;
    public String inquiryName;
    public String rurubuUrl;
    public String startDay;
    public String endDay;
    public String place2;
    public String summary2;
    public String tel;
    public String traffic1;
    public String traffic2;
    private String attributeId;

    @Override
    public void load(Context context, JsonNode data, JsonNode info) {
        this.provider = "rurubucom";
        rawId = StringUtils.getString(data, "ID");
        address = StringUtils.getString(data, "Address");
        inquiryName = StringUtils.getString(data, "InquiryName");
        rurubuUrl = StringUtils.getString(data, "RurubuURL");
        startDay = StringUtils.getString(data, "StartDay");
        endDay = StringUtils.getString(data, "EndDay");
        place2 = StringUtils.getString(data, "Place");
        summary2 = StringUtils.getString(data, "Summary");
        tel = StringUtils.getString(data, "Tel");
        sourceName = StringUtils.getString(data, "Title");
        traffic1 = StringUtils.getString(data, "Traffic1");
        traffic2 = StringUtils.getString(data, "Traffic2");

        summary = StringUtils.join(new String[] {
                summary2
        }, "\n");

        shortName = null;
        JsonNode photoList = data == null ? null : data.get("PhotoList");
        // The image comes from PhotoList.Photo.URL; a missing PhotoList passes null as the node.
        shortName = StringUtils.getString(photoList == null ? null : photoList.get("Photo"), "URL");

        if(info != null) {
            imageUrl = StringUtils.getString(info, "useAttributeId");
        }
        if(info != null) {
            JsonNode categoryJson = info.get("Category");
            if(categoryJson != null) {
                place = StringUtils.getString(categoryJson, "Name");
            }
        }

        if(info != null) {
            // コンテンツプロバイダ
            JsonNode providerJson = info.get("provider");
            if(providerJson != null) {
                note = StringUtils.getString(providerJson, "name");
                providerUrl = StringUtils.getString(providerJson, "url");
            }
        }

        // A missing or unparsable day leaves startMillis/endMillis and the all-day flags unchanged.
        try {
            // parseDateTime returns null for text it cannot parse, so getMillis throws and the
            // catch skips the assignment and the midnight check.
            TzDateTime dateTime = parseDateTime(startDay);
            this.startMillis = dateTime.getMillis(false);
            // A time of exactly 00:00:00 also sets repeating, alongside startMillis.
            if(dateTime.hour == 0 && dateTime.minute==0 && dateTime.second == 0) {
                this.repeating = true;
            }
        } catch (Exception e) {}
        try {
            TzDateTime dateTime = parseDateTime(endDay);
            this.endMillis = dateTime.getMillis(false);
            if(dateTime.hour == 0 && dateTime.minute==0 && dateTime.second == 0) {
                this.multiDay = true;
            }
        } catch (Exception e) {}

        title = StringUtils.getString(data, "Period");
        // The raw StartDay text, not a formatted date, serves as the date label.
        fallbackTitle = startDay;
        // Takes the provider name from info, or note's earlier value when info has no provider.
        code = note;
        detail = place2;

        rurubuUrl = StringUtils.getString(data, "RurubuURL");
        if(!TextUtils.isEmpty(rurubuUrl)) {
            // indexOf > 0 treats a ? at position 0 as no query. For example, page?a=1 becomes
            // page?a=1&utm_source=..., while page becomes page?utm_source=....
            if(rurubuUrl.indexOf('?') > 0) {
                rurubuUrl += "&";
            } else {
                rurubuUrl += "?";
            }
            rurubuUrl += "utm_source=sampleapp&utm_medium=app&utm_campaign=sample";
        }
        category = rurubuUrl;

        attributeId = StringUtils.getString(info, "id");
    }

    /**
     * Returns null on ParseException. Callers catch any exception, which also covers a null value.
     */
    public TzDateTime parseDateTime(String value) {
        TzDateTime tzDateTime = null;
        try {
            tzDateTime = new TzDateTime();
            tzDateTime.setMillis(dateTimeFormat.parse(value).getTime());
        } catch(ParseException e) {
            tzDateTime = null;
        }
        return tzDateTime;
    }

    public RurubuEvent(Context context, JsonNode data, JsonNode info) {
        super(context, data, info);
    }
}
