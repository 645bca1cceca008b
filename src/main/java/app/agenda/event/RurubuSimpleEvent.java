/*
 * Adds nothing of its own: construction and load both go straight to the parent, so the record is
 * mapped exactly as the parent maps it.
 */
package app.agenda.event;

import android.content.Context;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

import com.fasterxml.jackson.databind.JsonNode;

@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public class RurubuSimpleEvent extends RurubuEvent {
    public RurubuSimpleEvent(Context context, JsonNode data, JsonNode info) {
        super(context, data, info);
    }

    @Override
    public void load(Context context, JsonNode data, JsonNode info) {
        super.load(context, data, info);
    }
}
