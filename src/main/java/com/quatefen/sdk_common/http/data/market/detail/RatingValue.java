/*
 * Holds one user rating bound by Jackson to public fields; unknown keys are skipped, null fields
 * are left out when written, and it has no behaviour.
 */
package com.quatefen.sdk_common.http.data.market.detail;

import java.io.Serializable;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class RatingValue implements Serializable {
    public String accountIcon;
    public String nickname;
    public Integer rating;
    public String comment;
    public String updateDate;
}
