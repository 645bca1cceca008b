package spec;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

/**
 * Four layers of a stretchable image (toolbars, sections, window header and footer): x short,
 * x large (long), y short and a tile.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class ScaledTilesSpec {
    public ImageSpec xshort;
    public ImageSpec xlarge;
    public ImageSpec yshort;
    public ImageSpec tile;
}
