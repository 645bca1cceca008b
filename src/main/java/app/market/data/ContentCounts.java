/*
 * Content totals per category, with banners and recommendations, read from JSON. Unknown
 * properties are ignored and null fields are left out when writing.
 */
package app.market.data;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.quatefen.sdk_common.http.data.market.detail.BannerValue;
import com.quatefen.sdk_common.http.data.market.detail.RecommendValue;

import java.io.Serializable;
import java.util.List;

import api.ApiResponse;

@JsonIgnoreProperties(ignoreUnknown=true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class ContentCounts extends ApiResponse implements Serializable {
    public Integer calendarCount;
    public Integer premiumCount;
    public Integer backgroundCount;
    public Integer fontCount;
    public Integer iconCount;
    public Integer designCount;
    public Integer themeCount;
    public List<BannerValue> banners;
    public List<RecommendValue> recommendations;
}
