/*
 * One page of search results with categories and banners. nextPage and nextPageParm describe the
 * following page; unknown JSON properties are ignored.
 */
package app.market.data;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.quatefen.sdk_common.http.data.market.detail.BannerValue;
import com.quatefen.sdk_common.http.data.market.detail.ProductListValue;

import java.io.Serializable;
import java.util.List;

import api.ApiResponse;

@JsonIgnoreProperties(ignoreUnknown=true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class ProductSearch extends ApiResponse implements Serializable {
    public List<ProductListValue> search;
    public List<String> categoryName;
    public List<BannerValue> banners;
    public Boolean nextPage;
    public String nextPageParm;
}
