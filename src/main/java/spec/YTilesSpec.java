package spec;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

/**
 * The body of a window image: an x-long layer, a y-long layer and a tile.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class YTilesSpec {
    public ImageSpec x;
    public ImageSpec y;
    public ImageSpec tile;
}
