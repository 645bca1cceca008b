package api.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

/**
 * An invitation to a calendar, as listed for the invited user.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public class CalendarInvitation {
    public String id;
    public String token;
    public Person host;
    public String message;
    public Calendar2 calendar;
    public String permission;
    public String acceptance;
}
