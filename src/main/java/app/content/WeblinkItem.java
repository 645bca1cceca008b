/*
 * Jackson model for a weblink content item: a URL plus an optional nested appearance with link
 * text, a text style string and a preview flag. Both classes drop null fields on output and ignore
 * unknown input properties.
 */
package app.content;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

/**
 * <pre>
 * {
 *   "url" : "[url]",
 *   "appearance" : {
 *      "text" : "[text]",
 *      "textStyle" : "[text style]",
 *      "preview" : bool
 *   }
 * }
 * </pre>
 *
 */
@JsonIgnoreProperties(ignoreUnknown=true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class WeblinkItem {

    @JsonIgnore public static final String TYPE = ContentType.WEBLINK.value();

    public String url;
    public Appearance appearance;

    @JsonIgnoreProperties(ignoreUnknown=true)
    @JsonInclude(JsonInclude.Include.NON_NULL)
    public static class Appearance {

        public String text;
        public String textStyle;
        /**
         * Boxed so a missing preview value stays null and is left out of the JSON.
         */
        public Boolean preview;
    }
}
