package api.model;

import java.util.List;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.JsonNode;

/**
 * An event of the cloud API.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public class Event {
    public String id;
    /** True on an item of a sync listing that the server has deleted: only its id comes with it. */
    public Boolean deleted;
    public Person owner;
    public String kind;
    public DateTimeValue begin;
    public Integer beginMinutes;
    public DateTimeValue end;
    public Integer endMinutes;
    public String calendarScale;
    public String recurrence;
    public DateTimeValue recurrenceEnd;
    public RecurringParent recurringParent;
    public String title;
    public String summary;
    public String location;
    public List<ContentItem> contents;
    public EventCounter counter;
    public Integer rating;
    public List<String> tags;
    public Boolean holiday;
    public Boolean important;
    public Boolean completed;
    public List<Reminder> reminders;
    public GeoLocation geolocation;
    public List<String> hashTags;
    public String alternativeUri;
    public JsonNode expansion;
    public Long created;
    public Person creator;
    public Long lastModified;
    public Person lastModifier;
    public String type;
    public JsonNode extension;
    public Decoration decoration;
    public Integer commentCount;
    public Integer likeCount;
    public Boolean canCreateComments;
    /** "true" when the current user has stamped this event. */
    public String stamp;
    public Integer stampCount;
    /** "true" when the current user has liked this event. */
    public String like;
}
