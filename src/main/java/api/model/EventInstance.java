package api.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

/**
 * A cancelled instance of a recurring event.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public class EventInstance {
    public String id;
    public String recurringEventId;
    public DateTimeValue begin;
    public Long created;
    public Person creator;
    public Long lastModified;
    public Person lastModifier;
}
