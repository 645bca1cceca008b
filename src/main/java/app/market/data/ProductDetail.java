/*
 * One product's detail and its category names from JSON; unknown properties are ignored and nulls
 * are not written.
 */
package app.market.data;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.quatefen.sdk_common.http.data.market.detail.ProductValue;

import java.io.Serializable;
import java.util.List;

import api.ApiResponse;

@JsonIgnoreProperties(ignoreUnknown=true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class ProductDetail extends ApiResponse implements Serializable {
    public ProductValue productDetail;
    public List<String> categoryName;
}
