package spec;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

/**
 * One calendar image set (calImages entry): the colour set file it goes with and its header,
 * body and cover sections.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class ColoredSections {
    /** File name of the colour set (in the package's colour set folder) that goes with these images. */
    public String colorSet;
    public SectionSpec header;
    public SectionSpec body;
    public SectionSpec cover;
}
