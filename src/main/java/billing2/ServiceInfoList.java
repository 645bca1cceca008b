/*
 * API response wrapping a list of ServiceInfo under items, with the same Jackson rules: unknown
 * fields are ignored and nulls omitted.
 */
package billing2;

import java.io.Serializable;
import java.util.List;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

import api.ApiResponse;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class ServiceInfoList extends ApiResponse implements Serializable {
    public List<ServiceInfo> items;
}
