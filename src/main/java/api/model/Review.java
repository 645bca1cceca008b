package api.model;

import java.util.List;import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

/**
 * A comment on an event: author, date, rating and contents.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public class Review {
    public String id;
    public Person user;
    public DateTimeValue date;
    public Integer rating;
    public List<ContentItem> contents;
    public Boolean canModify;
    public Boolean canDelete;
}
