package spec;

import style.FontStyle;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

/**
 * A link that a theme package offers: its key (url), the translation key of its label (text) and its icon.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class LinkSpec {
    public String url;
    public String text;
    public FontStyle icon;
}
