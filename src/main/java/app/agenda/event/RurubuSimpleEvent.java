package app.agenda.event;

import android.content.Context;

import o0.JsonIgnoreProperties;
import o0.JsonInclude;

import w0.JsonNode;

@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public class RurubuSimpleEvent extends RurubuEvent {
    public RurubuSimpleEvent(Context context, JsonNode data, JsonNode info) {
        super(context, data, info);
    }

    /**
     * Same behavior as RurubuEvent. The subclass exists only as its own type.
     */
    @Override
    public void load(Context context, JsonNode data, JsonNode info) {
        super.load(context, data, info);
    }
}
