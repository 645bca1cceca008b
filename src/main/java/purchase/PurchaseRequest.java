package purchase;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

/**
 * The purchase that a browser billing flow is started for. QuatefenBillingActivity writes it as
 * JSON into the request_param of the authorization URL; null fields are left out.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class PurchaseRequest {
    public String productId;
    public Integer sellingType;
    public String resultUri;
}
