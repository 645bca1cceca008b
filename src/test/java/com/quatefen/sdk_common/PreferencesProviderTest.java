/*
 * Checks the preferences provider through the app's content resolver: put requests go through
 * update and get requests through query, both on URIs that name the operation, then main and
 * theme.
 */
package com.quatefen.sdk_common;

import static org.junit.Assert.assertEquals;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.net.Uri;

import app.util.BuildConfigReader;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PreferencesProviderTest {

    private ContentResolver resolver;

    @Before
    public void setUp() {
        ProviderInfo info = new ProviderInfo();
        info.authority = BuildConfigReader.providerAuthorityPreferences;
        // Registers the provider under its authority so the resolver's URIs reach it.
        Robolectric.buildContentProvider(PreferencesProvider.class).create(info);
        resolver = RuntimeEnvironment.getApplication().getContentResolver();
    }

    private Uri uri(String op) {
        return Uri.parse("content://" + BuildConfigReader.providerAuthorityPreferences + "/" + op + "/main/theme");
    }

    private void put(String value) {
        ContentValues values = new ContentValues();
        values.put("type", 1);
        values.put("value", value);
        assertEquals(1, resolver.update(uri("put"), values, null, null));
    }

    @Test
    public void putThenGetKeepsOneRowPerKey() {
        put("dark");
        // The second put on the same key must replace the first, leaving one row that holds light.
        put("light");
        Cursor c = resolver.query(uri("get"), new String[]{"value"}, null, null, null);
        try {
            assertEquals(1, c.getCount());
            c.moveToFirst();
            assertEquals("light", c.getString(0));
        } finally {
            c.close();
        }
    }

    /**
     * Without a type value the update must throw IllegalArgumentException.
     */
    @Test(expected = IllegalArgumentException.class)
    public void putWithoutTypeIsRejected() {
        ContentValues values = new ContentValues();
        values.put("value", "dark");
        resolver.update(uri("put"), values, null, null);
    }
}
