package api.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

/**
 * The body of a calendar invitation: the permission granted, with a label and a message. Not the same as access.permission.CalendarPermission, which says what the current user may do.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public class CalendarPermission {
    public String label;
    public String message;
    public String permission;
}
