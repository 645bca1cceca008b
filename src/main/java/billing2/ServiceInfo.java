/*
 * One purchasable service as a Jackson-mapped, Serializable value: unknown JSON fields are ignored
 * on read and null fields omitted on write.
 */
package billing2;

import java.io.Serializable;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class ServiceInfo implements Serializable {
    public String serviceProductId;
    public String serviceId;
    public String serviceName;
    public String serviceLogo;
    public String price;
    public Integer pricePaymentType;
    public Integer sellingType;
    public Integer paymentType;
}
