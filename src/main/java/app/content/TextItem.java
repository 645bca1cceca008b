/*
 * Jackson model for a text content item whose only field is the text string; a null text is
 * omitted when written and unknown properties are ignored when read.
 */
package app.content;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

/**
 * <pre>
 * {
 *   "text" : "[text]"
 * }
 * </pre>
 *
 */
@JsonIgnoreProperties(ignoreUnknown=true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class TextItem {

    @JsonIgnore public static final String TYPE = ContentType.TEXT.value();

    public String text;
}
