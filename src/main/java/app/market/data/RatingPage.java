/*
 * One page of ratings from JSON. nextPage tells whether more follow, and nextPageParm carries the
 * value for the next request.
 */
package app.market.data;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.quatefen.sdk_common.http.data.market.detail.RatingValue;

import java.io.Serializable;
import java.util.List;

import api.ApiResponse;

@JsonIgnoreProperties(ignoreUnknown=true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class RatingPage extends ApiResponse implements Serializable {
    public List<RatingValue> ratings;
    public Boolean nextPage;
    public String nextPageParm;
}
