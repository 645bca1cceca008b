/*
 * Jackson model for a content item tagged with ContentType.BREAK; unknown JSON properties are
 * skipped on reading and the static tag is kept out of JSON.
 */
package app.content;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

/**
 * Break item; has no fields.
 *
 */
@JsonIgnoreProperties(ignoreUnknown=true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class BreakItem {

    @JsonIgnore public static final String TYPE = ContentType.BREAK.value();
}
