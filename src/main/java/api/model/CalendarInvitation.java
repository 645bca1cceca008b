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
    /** True on an item of a sync listing that the server has deleted: only its id comes with it. */
    public Boolean deleted;
    public String token;
    public Person host;
    public String message;
    public Calendar2 calendar;
    public String permission;
    public String acceptance;
}
