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
    /** True on an item of a sync listing that the server has deleted: only its id comes with it. */
    public Boolean deleted;
    public String recurringEventId;
    public DateTimeValue begin;
    public Long created;
    public Person creator;
    public Long lastModified;
    public Person lastModifier;
}
