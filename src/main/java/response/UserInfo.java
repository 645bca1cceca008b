package response;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * User info that the search server returns; its userGroupId goes on later requests until it
 * expires.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class UserInfo {
    public String userGroupId;
    /** Expiry time in millis; null: never expires */
    public Long expires;

    @JsonIgnore
    public boolean isExpired() {
        return expires != null && expires < System.currentTimeMillis();
    }
}
