/*
 * Purchase record mapped to and from JSON by Jackson and carried as an ApiResponse. Unknown JSON
 * properties are ignored when reading, and null fields are left out when writing. It is also
 * Serializable; price is held as text and datetimes as Long.
 */
package billing2;

import java.io.Serializable;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

import api.ApiResponse;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class PurchaseInfo extends ApiResponse implements Serializable {
    public String providerId;
    public String providerName;
    public String productId;
    public String serviceProductId;
    public String serviceId;
    public String price;
    public String orderId;
    public Integer sellingType;
    public Integer paymentType;
    public Integer productContentType;
    public String productName;
    public String productIcon;
    public Integer status;
    public Long purchaseDatetime;
    public Long validUntilDatetime;
    public Long cancellationDatetime;
    public String cancellationEndpoint;
    public Integer pricePaymentType;
}
