/*
 * One page of notifications from JSON. nextPage says whether more exist, and nextPageParm carries
 * the value for fetching them.
 */
package app.market.data;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.quatefen.sdk_common.http.data.market.detail.NotificationValue;

import java.io.Serializable;
import java.util.List;

@JsonIgnoreProperties(ignoreUnknown=true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class NotificationPage implements Serializable {
    public List<NotificationValue> notification;
    public Boolean nextPage;
    public String nextPageParm;
}
