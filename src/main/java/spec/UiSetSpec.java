package spec;

import java.util.List;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

/**
 * One UI toolkit set (uiSets entry): state images of buttons, check boxes and radio buttons, and the
 * stretchable toolbar and section images.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class UiSetSpec {
    public List<StateImageSpec> button;
    public List<StateImageSpec> check;
    public List<StateImageSpec> radio;
    public ScaledTilesSpec toolbar;
    public ScaledTilesSpec section;
}
