package com.quatefen.sdk_common.http.data.market.detail;

import java.io.Serializable;

import o0.n_2;
import o0.p_2;

@n_2(ignoreUnknown = true)
@p_2(p_2.a_2.NON_NULL)
public class RatingValue implements Serializable {
    public String accountIcon;
    public String nickname;
    /**
     * Whole-number rating here, while the list values carry a Float.
     */
    public Integer rating;
    public String comment;
    public String updateDate;
}
