/*
 * Maps a ticket offer record onto the event fields without the base load. Shop name and address
 * form the summary, the thumbnail is the image, the detail URL is the link, and the catch copy is
 * the display name. The provider name from info goes to code, and note then gets the ad_mark
 * string resource appended in brackets. The row is flagged, marked finished and ranked 3.
 */
package app.agenda.event;

import android.content.Context;

import com.quatefen.agenda.R;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import app.util.StringUtils;

@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public class TicketEvent extends EventRecord {
    protected static final ObjectMapper jsonParser3 = new ObjectMapper();

    public String catchcopy;
    public String name;
    public String usualPrice;
    public String discountRate;
    public String validFrom;
    public String validUntil;
    public String price;
    public String thumbnail;
    public String shopName;
    public String shopAddress;
    public String ticketDetailUrl;
    public String salesFrom;
    public String salesUntil;

    @Override
    public void load(Context context, JsonNode data, JsonNode info) {
        this.flagged = true;
        this.rank = 3;
        this.provider = "ponparejp";
        dataSource = StringUtils.getString(data, "id");

        catchcopy = StringUtils.getString(data, "catchcopy");
        name = StringUtils.getString(data, "name");
        usualPrice = StringUtils.getString(data, "usual_price");
        price = StringUtils.getString(data, "price");
        discountRate = StringUtils.getString(data, "discount_rate");
        thumbnail = StringUtils.getString(data, "thumbnail");
        validFrom = StringUtils.getString(data, "valid_from");
        validUntil = StringUtils.getString(data, "valid_until");
        salesFrom = StringUtils.getString(data, "sales_from");
        salesUntil = StringUtils.getString(data, "sales_until");
        ticketDetailUrl = StringUtils.getString(data, "ticket_detail_url");
        shopName = StringUtils.getString(data, "shop_name");
        shopAddress = StringUtils.getString(data, "shop_address");
        category = ticketDetailUrl;
        summary = StringUtils.join(new String[] {
                shopName,
                shopAddress
        }, "\n");

        shortName = thumbnail;

        if(info != null) {
            imageUrl = StringUtils.getString(info, "useAttributeId");
        }

        if(info != null) {
            // コンテンツプロバイダ
            JsonNode providerJson = info.get("provider");
            if(providerJson != null) {
                note = StringUtils.getString(providerJson, "name");
                providerUrl = StringUtils.getString(providerJson, "url");
            }
        }

        this.finished = true;
        sourceName = catchcopy;
        // This load does not set category2, so place takes whatever value category2 already holds.
        place = category2;
        fallbackTitle = null;
        // With provider name N, note then becomes "N  [mark]" with two spaces, or just "[mark]"
        // when there is no name.
        code = note;

        // Must stay after code, which keeps the name without the mark.
        note = (note != null ? note + "  " : "") + "[" + context.getString(R.string.ad_mark) + "]";
    }

    public TicketEvent(Context context, JsonNode data, JsonNode info) {
        super(context, data, info);
    }

}
