/*
 * One page of ranking entries with banners. nextPage and nextPageParm describe the following page,
 * and unknown JSON properties are ignored.
 */
package app.market.data;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.quatefen.sdk_common.http.data.market.detail.BannerValue;
import com.quatefen.sdk_common.http.data.market.detail.RankingValue;

import java.io.Serializable;
import java.util.List;

import api.ApiResponse;

@JsonIgnoreProperties(ignoreUnknown=true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class RankingPage extends ApiResponse implements Serializable {
    public List<RankingValue> rank;
    public List<BannerValue> banners;
    public Boolean nextPage;
    public String nextPageParm;
}
