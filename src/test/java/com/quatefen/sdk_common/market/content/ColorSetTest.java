package com.quatefen.sdk_common.market.content;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import json.JsonConverter;

@RunWith(RobolectricTestRunner.class)
public class ColorSetTest {

    /** A fully transparent colour written out and read back by the app's converter keeps its alpha. */
    @Test
    public void aTransparentColourReadsBackAsWritten() throws Exception {
        ColorSet written = new ColorSet();
        written.back_color = 0x00FF0000;
        JsonConverter converter = new JsonConverter();
        ColorSet read = converter.readValue(converter.toJson(written), ColorSet.class);
        assertEquals(Integer.valueOf(0x00FF0000), read.back_color);
    }
}
