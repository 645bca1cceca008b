package spec;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

/**
 * One image of a theme package: its path inside the package, how it is aligned (bit flags: 1 top,
 * 2 right, 4 start, 8 bottom, 48 center) and its transparency in percent (0-100).
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class ImageSpec {
    public String path;
    public Integer align;
    public Float transparency;
}
