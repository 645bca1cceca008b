/*
 * The list of providers in a JSON response; unknown properties are ignored and null fields are
 * skipped on output.
 */
package app.market.data;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.quatefen.sdk_common.http.data.market.detail.ProviderValue;

import java.io.Serializable;
import java.util.List;

import api.ApiResponse;

@JsonIgnoreProperties(ignoreUnknown=true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class ProviderList extends ApiResponse implements Serializable {
    public List<ProviderValue> providers;
}
