package spec;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

/**
 * One section of a calendar image set: an x-long layer, a y-long layer and a tile.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class SectionSpec {
    public ImageSpec x;
    public ImageSpec y;
    public ImageSpec tile;
}
