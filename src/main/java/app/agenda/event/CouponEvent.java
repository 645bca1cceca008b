/*
 * Maps a coupon JSON record onto the shared event fields. An optional info node supplies the
 * category name, attribute id, provider name and URL, and the coupon id. The start and expiry
 * strings are parsed first as date-time and then as date only, and become startMillis and
 * endMillis; a value at exactly midnight sets repeating or multiDay. When a URL is present it gets
 * a tracking parameter stamped with today's date.
 */
package app.agenda.event;

import android.content.Context;
import android.text.TextUtils;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

import com.fasterxml.jackson.databind.JsonNode;

import app.util.StringUtils;
import app.util.TzDateTime;

@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public class CouponEvent extends EventRecord {
    /**
     * Fallback pattern for values with no time part; parseDate tries dateTimeFormat first.
     */
    static final DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
    static final DateFormat dateTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    public String key;
    public String shopAddress;
    public String shopName;
    public String couponStartDate;
    public String expireDatetime;
    public String note2;
    public String subTitle;
    public String shopOpenHours;
    private String couponId;

    @Override
    public void load(Context context, JsonNode data, JsonNode info) {
        // Set before the shopName check below, so a shop name equal to this default label is
        // dropped; a provider name from info may replace it later.
        note = "LUXA[広告]";
        this.active = true;
        this.provider = "luxa";
        key = StringUtils.getString(data, "key");
        shopAddress = StringUtils.getString(data, "shop_address");
        couponStartDate = StringUtils.getString(data, "coupon_start_date");
        expireDatetime = StringUtils.getString(data, "expire_datetime");
        shopName = StringUtils.getString(data, "shop_name");
        note2 = StringUtils.getString(data, "note");
        shopOpenHours = StringUtils.getString(data, "shop_open_hours");
        sourceName = StringUtils.getString(data, "title");
        subTitle = StringUtils.getString(data, "sub_title");
        category = StringUtils.getString(data, "url");

        if(shopName != null && shopName.equals(note)) {
            shopName = null;
        }

        // A one-element join gives subTitle alone as the summary.
        summary = StringUtils.join(new String[] {
                subTitle
        }, "\n");

        shortName = null;
        shortName = StringUtils.getString(data, "shop_img_1");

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

        // An empty or unparsable date leaves startMillis/endMillis and the all-day flags unchanged.
        try {
            // A null result from parseDate makes getMillis throw, and the empty catch then skips
            // both this assignment and the midnight check.
            TzDateTime dateTime = parseDate(couponStartDate);
            this.startMillis = dateTime.getMillis(false);
            // A time of exactly 00:00:00 also sets repeating; startMillis is kept either way.
            if(dateTime.hour == 0 && dateTime.minute==0 && dateTime.second == 0) {
                this.repeating = true;
            }
        } catch (Exception e) {}
        try {
            TzDateTime dateTime = parseDate(expireDatetime);
            this.endMillis = dateTime.getMillis(false);
            // The same midnight test on the expiry time sets multiDay.
            if(dateTime.hour == 0 && dateTime.minute==0 && dateTime.second == 0) {
                this.multiDay = true;
            }
        } catch (Exception e) {}

        title = StringUtils.getString(data, "Period");
        fallbackTitle = null;
        code = "詳細情報";
        detail = shopName;

        if(!TextUtils.isEmpty(category)) {
            TzDateTime dateTime = new TzDateTime();
            dateTime.setNow();
            // Each part is zero-padded to two digits: the last two digits of the year, then
            // month+1 because month counts from zero, then the day. A year of 2031 contributes 31.
            String param = "trcd=JYRT" + String.format(Locale.US, "%02d%02d%02d", dateTime.year % 100, dateTime.month+1, dateTime.day);
            // Appends with & when the URL already carries a query string; otherwise it starts one
            // with ?.
            if(category.contains("?")) {
                category += "&";
            } else {
                category += "?";
            }
            category += param;
        }

        couponId = StringUtils.getString(info, "id");
    }

    /**
     * Tries the full date-time pattern, then the date-only one, and returns null when both throw
     * ParseException. Callers wrap the call in try blocks that catch any exception.
     */
    public TzDateTime parseDate(String value) {
        try {
            TzDateTime tzDateTime = new TzDateTime();
            tzDateTime.setMillis(dateTimeFormat.parse(value).getTime());
            return tzDateTime;
        } catch(ParseException e) {
            try {
                TzDateTime tzDateTime = new TzDateTime();
                tzDateTime.setMillis(dateFormat.parse(value).getTime());
                return tzDateTime;
            } catch(ParseException ee) {
                return null;
            }
        }
    }

    public CouponEvent(Context context, JsonNode data, JsonNode info) {
        super(context, data, info);
    }
}
