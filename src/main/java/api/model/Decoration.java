package api.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

/**
 * How an event is decorated: color, icon, mark and photo.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public class Decoration {
    public ColorRef color;
    public String iconUrl;
    public Mark mark;
    public Photo photo;
}
