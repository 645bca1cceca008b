package model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * The inquiry server's answer to a submitted request; status "ok" means it was accepted.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class InquiryResponse {
    public String status;
}
