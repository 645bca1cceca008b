package weather;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

import java.io.Serializable;

/**
 * A weather area offered by the calendar API's weather search. pcid names the area when its
 * weather calendars are asked for; name is the label shown in the list.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public class WeatherArea implements Serializable {
    public String pcid;
    public String name;
}
