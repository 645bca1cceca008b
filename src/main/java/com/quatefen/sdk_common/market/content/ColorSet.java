/*
 * Holds a set of named colours as nullable ARGB ints that Jackson reads from and writes to hex
 * strings. Every field carries the same pair of converters. ColorDeserializer turns a six- or
 * eight-digit hex string without '#' into an int through Color.parseColor, and ColorSerializer
 * writes a non-null int back as eight hex digits. Unknown keys are ignored and null fields are
 * left out of output, so a partial set parses and is written back with only the colours it holds.
 * Nothing here supplies defaults: a colour that was missing or rejected stays null for callers to
 * handle.
 */
package com.quatefen.sdk_common.market.content;

import android.graphics.Color;
import android.text.TextUtils;

import com.fasterxml.jackson.databind.JsonDeserializer;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;

import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.SerializerProvider;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import java.io.IOException;

/**
 * ignoreUnknown lets a colour JSON with keys that match no field still parse, and NON_NULL keeps
 * every colour left null, whether absent or rejected, out of what is written.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class ColorSet {
    /**
     * Jackson binds public fields by name, so each field name is also its JSON key. Renaming a
     * field quietly stops it from reading existing data, because ignoreUnknown hides the unmatched
     * key instead of failing.
     */
    @JsonDeserialize(using = ColorDeserializer.class)
    @JsonSerialize(using = ColorSerializer.class)
    public Integer back_color;
    @JsonDeserialize(using = ColorDeserializer.class)
    @JsonSerialize(using = ColorSerializer.class)
    public Integer line_color;
    @JsonDeserialize(using = ColorDeserializer.class)
    @JsonSerialize(using = ColorSerializer.class)
    public Integer link_color;
    @JsonDeserialize(using = ColorDeserializer.class)
    @JsonSerialize(using = ColorSerializer.class)
    public Integer header_back_color;
    @JsonDeserialize(using = ColorDeserializer.class)
    @JsonSerialize(using = ColorSerializer.class)
    public Integer header_text_color;
    @JsonDeserialize(using = ColorDeserializer.class)
    @JsonSerialize(using = ColorSerializer.class)
    public Integer footer_back_color;
    @JsonDeserialize(using = ColorDeserializer.class)
    @JsonSerialize(using = ColorSerializer.class)
    public Integer toolbar_back_color;
    @JsonDeserialize(using = ColorDeserializer.class)
    @JsonSerialize(using = ColorSerializer.class)
    public Integer toolbar_text_color;
    @JsonDeserialize(using = ColorDeserializer.class)
    @JsonSerialize(using = ColorSerializer.class)
    public Integer list_line_color;
    @JsonDeserialize(using = ColorDeserializer.class)
    @JsonSerialize(using = ColorSerializer.class)
    public Integer count_text_color;
    @JsonDeserialize(using = ColorDeserializer.class)
    @JsonSerialize(using = ColorSerializer.class)
    public Integer important_text_color;
    @JsonDeserialize(using = ColorDeserializer.class)
    @JsonSerialize(using = ColorSerializer.class)
    public Integer error_color;
    @JsonDeserialize(using = ColorDeserializer.class)
    @JsonSerialize(using = ColorSerializer.class)
    public Integer title_color;
    @JsonDeserialize(using = ColorDeserializer.class)
    @JsonSerialize(using = ColorSerializer.class)
    public Integer complete_text_color;
    /**
     * The plain, _cancel, _ok and _action border colours are four independent fields. Nothing in
     * this class falls back between them, so JSON that sets only button_border_color leaves the
     * other three null.
     */
    @JsonDeserialize(using = ColorDeserializer.class)
    @JsonSerialize(using = ColorSerializer.class)
    public Integer button_border_color;
    @JsonDeserialize(using = ColorDeserializer.class)
    @JsonSerialize(using = ColorSerializer.class)
    public Integer button_border_color_cancel;
    @JsonDeserialize(using = ColorDeserializer.class)
    @JsonSerialize(using = ColorSerializer.class)
    public Integer button_border_color_ok;
    @JsonDeserialize(using = ColorDeserializer.class)
    @JsonSerialize(using = ColorSerializer.class)
    public Integer button_border_color_action;
    /**
     * Back colours pair a normal and a pressed form per variant, with the pressed suffix placed
     * before the variant. For example, button_back_color_ok goes with button_back_color_press_ok,
     * so keys must be spelled in exactly that order.
     */
    @JsonDeserialize(using = ColorDeserializer.class)
    @JsonSerialize(using = ColorSerializer.class)
    public Integer button_back_color;
    @JsonDeserialize(using = ColorDeserializer.class)
    @JsonSerialize(using = ColorSerializer.class)
    public Integer button_back_color_press;
    @JsonDeserialize(using = ColorDeserializer.class)
    @JsonSerialize(using = ColorSerializer.class)
    public Integer button_back_color_cancel;
    @JsonDeserialize(using = ColorDeserializer.class)
    @JsonSerialize(using = ColorSerializer.class)
    public Integer button_back_color_ok;
    @JsonDeserialize(using = ColorDeserializer.class)
    @JsonSerialize(using = ColorSerializer.class)
    public Integer button_back_color_action;
    @JsonDeserialize(using = ColorDeserializer.class)
    @JsonSerialize(using = ColorSerializer.class)
    public Integer button_back_color_press_ok;
    @JsonDeserialize(using = ColorDeserializer.class)
    @JsonSerialize(using = ColorSerializer.class)
    public Integer button_back_color_press_cancel;
    @JsonDeserialize(using = ColorDeserializer.class)
    @JsonSerialize(using = ColorSerializer.class)
    public Integer button_back_color_press_action;
    /**
     * Text colours repeat the variant and pressed naming of the back colours, and each is again
     * parsed and stored on its own.
     */
    @JsonDeserialize(using = ColorDeserializer.class)
    @JsonSerialize(using = ColorSerializer.class)
    public Integer button_text_color_cancel;
    @JsonDeserialize(using = ColorDeserializer.class)
    @JsonSerialize(using = ColorSerializer.class)
    public Integer button_text_color_ok;
    @JsonDeserialize(using = ColorDeserializer.class)
    @JsonSerialize(using = ColorSerializer.class)
    public Integer button_text_color_action;
    @JsonDeserialize(using = ColorDeserializer.class)
    @JsonSerialize(using = ColorSerializer.class)
    public Integer button_text_color_press_ok;
    @JsonDeserialize(using = ColorDeserializer.class)
    @JsonSerialize(using = ColorSerializer.class)
    public Integer button_text_color_press_cancel;
    @JsonDeserialize(using = ColorDeserializer.class)
    @JsonSerialize(using = ColorSerializer.class)
    public Integer button_text_color_press_action;
    @JsonDeserialize(using = ColorDeserializer.class)
    @JsonSerialize(using = ColorSerializer.class)
    public Integer button_text_color;
    @JsonDeserialize(using = ColorDeserializer.class)
    @JsonSerialize(using = ColorSerializer.class)
    public Integer button_text_color_press;
    /**
     * These calendar header keys are separate from header_back_color and header_text_color above,
     * so setting one does not fill the other.
     */
    @JsonDeserialize(using = ColorDeserializer.class)
    @JsonSerialize(using = ColorSerializer.class)
    public Integer calendar_border_color;
    @JsonDeserialize(using = ColorDeserializer.class)
    @JsonSerialize(using = ColorSerializer.class)
    public Integer calendar_header_back_color;
    @JsonDeserialize(using = ColorDeserializer.class)
    @JsonSerialize(using = ColorSerializer.class)
    public Integer calendar_header_text_color;
    /**
     * Week header back colours name their base form with the bare key, while the text colours
     * spell it week_header_text_color_base. The two groups are not symmetric, and a key written by
     * analogy will not bind.
     */
    @JsonDeserialize(using = ColorDeserializer.class)
    @JsonSerialize(using = ColorSerializer.class)
    public Integer week_header_back_color;
    @JsonDeserialize(using = ColorDeserializer.class)
    @JsonSerialize(using = ColorSerializer.class)
    public Integer week_header_back_color_blue;
    @JsonDeserialize(using = ColorDeserializer.class)
    @JsonSerialize(using = ColorSerializer.class)
    public Integer week_header_back_color_red;
    @JsonDeserialize(using = ColorDeserializer.class)
    @JsonSerialize(using = ColorSerializer.class)
    public Integer week_header_text_color_base;
    @JsonDeserialize(using = ColorDeserializer.class)
    @JsonSerialize(using = ColorSerializer.class)
    public Integer week_header_text_color_blue;
    @JsonDeserialize(using = ColorDeserializer.class)
    @JsonSerialize(using = ColorSerializer.class)
    public Integer week_header_text_color_red;
    @JsonDeserialize(using = ColorDeserializer.class)
    @JsonSerialize(using = ColorSerializer.class)
    public Integer week_number_text_color;
    /**
     * Cell backgrounds add a _selected form next to the base, _blue and _red ones, and all four
     * are read independently.
     */
    @JsonDeserialize(using = ColorDeserializer.class)
    @JsonSerialize(using = ColorSerializer.class)
    public Integer cell_back_color;
    @JsonDeserialize(using = ColorDeserializer.class)
    @JsonSerialize(using = ColorSerializer.class)
    public Integer cell_back_color_blue;
    @JsonDeserialize(using = ColorDeserializer.class)
    @JsonSerialize(using = ColorSerializer.class)
    public Integer cell_back_color_red;
    @JsonDeserialize(using = ColorDeserializer.class)
    @JsonSerialize(using = ColorSerializer.class)
    public Integer cell_back_color_selected;
    /**
     * Day number colours also name their base with _base, so the JSON must use
     * day_number_color_base; a key of day_number_color would be ignored.
     */
    @JsonDeserialize(using = ColorDeserializer.class)
    @JsonSerialize(using = ColorSerializer.class)
    public Integer day_number_color_base;
    @JsonDeserialize(using = ColorDeserializer.class)
    @JsonSerialize(using = ColorSerializer.class)
    public Integer day_number_color_blue;
    @JsonDeserialize(using = ColorDeserializer.class)
    @JsonSerialize(using = ColorSerializer.class)
    public Integer day_number_color_red;
    @JsonDeserialize(using = ColorDeserializer.class)
    @JsonSerialize(using = ColorSerializer.class)
    public Integer rokuyo_text_color;
    @JsonDeserialize(using = ColorDeserializer.class)
    @JsonSerialize(using = ColorSerializer.class)
    public Integer today_mark_color;
    @JsonDeserialize(using = ColorDeserializer.class)
    @JsonSerialize(using = ColorSerializer.class)
    public Integer line_event_color;
    @JsonDeserialize(using = ColorDeserializer.class)
    @JsonSerialize(using = ColorSerializer.class)
    public Integer bar_event_border_color;
    @JsonDeserialize(using = ColorDeserializer.class)
    @JsonSerialize(using = ColorSerializer.class)
    public Integer bar_event_fill_color;
    @JsonDeserialize(using = ColorDeserializer.class)
    @JsonSerialize(using = ColorSerializer.class)
    public Integer diary_mark_color;
    @JsonDeserialize(using = ColorDeserializer.class)
    @JsonSerialize(using = ColorSerializer.class)
    public Integer datalist_back_color;
    @JsonDeserialize(using = ColorDeserializer.class)
    @JsonSerialize(using = ColorSerializer.class)
    public Integer datalist_line_color;
    @JsonDeserialize(using = ColorDeserializer.class)
    @JsonSerialize(using = ColorSerializer.class)
    public Integer datalist_text_color;
    /**
     * The numbered title colours run from _01 to _20 with two-digit zero padding, so a key like
     * title_color_1 would not bind. They are also distinct from the plain title_color field.
     */
    @JsonDeserialize(using = ColorDeserializer.class)
    @JsonSerialize(using = ColorSerializer.class)
    public Integer title_color_01;
    @JsonDeserialize(using = ColorDeserializer.class)
    @JsonSerialize(using = ColorSerializer.class)
    public Integer title_color_02;
    @JsonDeserialize(using = ColorDeserializer.class)
    @JsonSerialize(using = ColorSerializer.class)
    public Integer title_color_03;
    @JsonDeserialize(using = ColorDeserializer.class)
    @JsonSerialize(using = ColorSerializer.class)
    public Integer title_color_04;
    @JsonDeserialize(using = ColorDeserializer.class)
    @JsonSerialize(using = ColorSerializer.class)
    public Integer title_color_05;
    @JsonDeserialize(using = ColorDeserializer.class)
    @JsonSerialize(using = ColorSerializer.class)
    public Integer title_color_06;
    @JsonDeserialize(using = ColorDeserializer.class)
    @JsonSerialize(using = ColorSerializer.class)
    public Integer title_color_07;
    @JsonDeserialize(using = ColorDeserializer.class)
    @JsonSerialize(using = ColorSerializer.class)
    public Integer title_color_08;
    @JsonDeserialize(using = ColorDeserializer.class)
    @JsonSerialize(using = ColorSerializer.class)
    public Integer title_color_09;
    @JsonDeserialize(using = ColorDeserializer.class)
    @JsonSerialize(using = ColorSerializer.class)
    public Integer title_color_10;
    @JsonDeserialize(using = ColorDeserializer.class)
    @JsonSerialize(using = ColorSerializer.class)
    public Integer title_color_11;
    @JsonDeserialize(using = ColorDeserializer.class)
    @JsonSerialize(using = ColorSerializer.class)
    public Integer title_color_12;
    @JsonDeserialize(using = ColorDeserializer.class)
    @JsonSerialize(using = ColorSerializer.class)
    public Integer title_color_13;
    @JsonDeserialize(using = ColorDeserializer.class)
    @JsonSerialize(using = ColorSerializer.class)
    public Integer title_color_14;
    @JsonDeserialize(using = ColorDeserializer.class)
    @JsonSerialize(using = ColorSerializer.class)
    public Integer title_color_15;
    @JsonDeserialize(using = ColorDeserializer.class)
    @JsonSerialize(using = ColorSerializer.class)
    public Integer title_color_16;
    @JsonDeserialize(using = ColorDeserializer.class)
    @JsonSerialize(using = ColorSerializer.class)
    public Integer title_color_17;
    @JsonDeserialize(using = ColorDeserializer.class)
    @JsonSerialize(using = ColorSerializer.class)
    public Integer title_color_18;
    @JsonDeserialize(using = ColorDeserializer.class)
    @JsonSerialize(using = ColorSerializer.class)
    public Integer title_color_19;
    @JsonDeserialize(using = ColorDeserializer.class)
    @JsonSerialize(using = ColorSerializer.class)
    public Integer title_color_20;
    @JsonDeserialize(using = ColorDeserializer.class)
    @JsonSerialize(using = ColorSerializer.class)
    public Integer section_back_color;
    @JsonDeserialize(using = ColorDeserializer.class)
    @JsonSerialize(using = ColorSerializer.class)
    public Integer section_border_color;
    @JsonDeserialize(using = ColorDeserializer.class)
    @JsonSerialize(using = ColorSerializer.class)
    public Integer section_text_color;
    @JsonDeserialize(using = ColorDeserializer.class)
    @JsonSerialize(using = ColorSerializer.class)
    public Integer section_week_text_color;
    @JsonDeserialize(using = ColorDeserializer.class)
    @JsonSerialize(using = ColorSerializer.class)
    public Integer holiday_title_color;
    /**
     * A new colour field needs both annotations copied. Without them Jackson treats it as a plain
     * Integer: "ff0000" fails to parse, "123456" is coerced to decimal 123456, and output becomes
     * a number instead of hex.
     */
    @JsonDeserialize(using = ColorDeserializer.class)
    @JsonSerialize(using = ColorSerializer.class)
    public Integer oldcal_text_color;

    /**
     * {@link String} => {@link Integer} カラーデシリアライザ
     */
    private static class ColorDeserializer extends JsonDeserializer<Integer> {
        /**
         * Runs once for each annotated field with the parser on that field's value. Returning null
         * leaves the field null, and NON_NULL then keeps it out of output.
         */
        @Override
        public Integer deserialize(JsonParser parser, DeserializationContext context) throws IOException {
            // getText returns the token's raw text, so a JSON number such as 112233 arrives as the
            // six characters "112233" and is then parsed as hex, not decimal.
            String value = parser.getText();
            // TextUtils.isEmpty is true for both null and the empty string, so either yields null
            // before parseColor is reached.
            if (TextUtils.isEmpty(value)) {
                return null;
            }
            final int length = value.length();
            // Only bare RRGGBB or AARRGGBB lengths pass. A value with a leading '#', such as
            // "#ff0000" at seven characters, or a three-digit form like "f00", becomes null
            // quietly instead of raising an error.
            if (!(length == 6 || length == 8)) {
                return null;
            }

            // The '#' is added because parseColor needs it for hex input. Six digits get full
            // alpha, so "ff0000" becomes 0xFFFF0000, while eight digits are read alpha first. A
            // string of the right length with non-hex characters, such as "zzzzzz", makes
            // parseColor throw IllegalArgumentException, which is not caught here and so aborts
            // deserialization.
            return Color.parseColor("#" + value);
        }
    }

    /**
     * {@link Integer} => {@link String} カラーシリアライザ
     */
    private static class ColorSerializer extends JsonSerializer<Integer> {
        /**
         * Writes the int as eight lowercase hex digits with no '#', zero padded, so 0xFFFF0000
         * becomes "ffff0000" and a fully transparent 0x00FF0000 becomes "00ff0000". Every colour
         * reads back unchanged.
         */
        @Override
        public void serialize(Integer value, JsonGenerator generator, SerializerProvider serializers) throws IOException {
            // With NON_NULL on the class, null colours are normally filtered out before this
            // point; the check writes nothing if one still arrives.
            if (value != null) {
                // Output is always eight digits, so a colour that came in as six digits goes out
                // with its alpha spelled out. The reader accepts both lengths, so the longer form
                // parses back to the same int.
                generator.writeString(String.format("%08x", value));
            }
        }
    }
}
