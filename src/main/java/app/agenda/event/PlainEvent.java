/*
 * An event with no JSON parsing: the constructor records only the provider and source names, and
 * load does nothing, so every other field keeps its default until it is set after construction.
 */
package app.agenda.event;

import android.content.Context;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.JsonNode;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class PlainEvent extends EventBase {

	public PlainEvent(Context context, String providerName, String sourceName) {
		this.provider = providerName;
		this.sourceName = sourceName;
	}

	@Override
	public void load(Context context, JsonNode element, JsonNode detail) {
		// do nothing.
	}
}
