package api.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

/**
 * A point in time of the cloud API: either an all-day date or a datetime, each read in timezone.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public class DateTimeValue {
    /** All-day value, or null when datetime is set. */
    public String date;
    /** Value with a time of day, or null when date is set. */
    public String datetime;
    /** Time zone id. */
    public String timezone;
}
