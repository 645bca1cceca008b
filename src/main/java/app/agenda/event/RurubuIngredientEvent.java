/*
 * Runs the base load, then adds the Ingredient, Effect and Temperature fields. It rebuilds the
 * summary from the summary text, ingredient and effect joined by newlines, and shows the address
 * as the detail line instead of the place.
 */
package app.agenda.event;

import android.content.Context;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

import com.fasterxml.jackson.databind.JsonNode;

import app.util.StringUtils;

@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public class RurubuIngredientEvent extends RurubuEvent {
    public String ingredient;
    public String effect;
    public String temperature;

    @Override
    public void load(Context context, JsonNode data, JsonNode info) {
        super.load(context, data, info);
        ingredient = StringUtils.getString(data, "Ingredient");
        effect = StringUtils.getString(data, "Effect");
        temperature = StringUtils.getString(data, "Temperature");
        category = rurubuUrl;

        // The joined text is stored in both text and summary.
        summary = text = StringUtils.join(new String[] {
                summary2,
                ingredient,
                effect
        }, "\n");
        detail = address;
    }

    public RurubuIngredientEvent(Context context, JsonNode data, JsonNode info) {
        super(context, data, info);
    }
}
