/*
 * Describes one colour set and loads its colours lazily. Entries are built only through createNull
 * and createPreset. loadTheme reads the JSON at path, from the app assets when inAssets is set or
 * from the file system otherwise, and parses it into a ColorSet. It merges that into a fresh
 * CalendarColorSet and caches the result. The loaded set is stamped with the entry's id and path,
 * which matchesTheme later compares, and entries are found either by type and id through matches
 * or by the string from getKey.
 */
package app.theme;

import android.content.Context;
import android.text.TextUtils;

import com.quatefen.sdk_common.market.content.ColorSet;

import app.util.BuildConfigReader;
import db.ColorSetType;
import json.JsonConverter;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.databind.JsonMappingException;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

/**
 * 配色
 */
public class ColorSetEntry {

    public final String id;

    public final String name;

    public final String description;

    public final String author;

    public final String path;

    public final ColorSetType type;

    public final boolean inAssets;

    private final boolean editable;

    private Integer sortOrder;

    private String iconName;

    private String tag;

    public final boolean builtIn;

    private boolean modified;

    private CalendarColorSet theme;

    /**
     * modified starts with the same value as editable, and no method of this class changes it
     * afterwards.
     */
    private ColorSetEntry(ColorSetType type, String id, String name, String description,  String author, String path, boolean inAssets, boolean editable, boolean builtIn, CalendarColorSet theme) {
        this.type = type;
        this.id = id;
        this.name = name;
        this.description = description;
        this.author = author;
        this.path = path;
        this.inAssets = inAssets;
        this.editable = editable;
        // The registry's "etc" colour set is the row that opens the colour settings.
        this.modified = editable;
        this.builtIn = builtIn;

        this.theme = theme;
    }

    /**
     * True only for a non-null entry whose type equals the given non-null type and whose id equals
     * a non-empty id. A null type or an empty id never matches, not even an entry with the same
     * empty id.
     */
    public static boolean matches(ColorSetEntry entry, ColorSetType type, String id) {
        if(entry == null) {
            return false;
        }
        return (type != null && type.equals(entry.type) && !TextUtils.isEmpty(id) && id.equals(entry.id));
    }

    /**
     * Returns null only for a null file. A file that fails to parse still yields a new
     * CalendarColorSet with nothing merged into it, so callers get that set rather than null.
     */
    private CalendarColorSet loadFromFile(Context context, File themeFile) {
        CalendarColorSet theme = null;
        if(themeFile != null) {
            theme = new CalendarColorSet(context);
            ColorSet set = parseFile(themeFile);
            if(set != null) {
                theme.mergeColors(context, set);
            }
        }
        return theme;
    }

    /**
     * Works like loadFromFile, but over an open stream that it leaves open; loadTheme closes it.
     */
    private CalendarColorSet loadFromStream(Context context, InputStream themeFile) {
        CalendarColorSet theme = null;
        if(themeFile != null) {
            theme = new CalendarColorSet(context);
            ColorSet set = parseStream(themeFile);
            if(set != null) {
                theme.mergeColors(context, set);
            }
        }
        return theme;
    }

    /**
     * Jackson's parse and mapping exceptions are IOExceptions, so all three branches end the same
     * way: the trace is printed only in debug builds and null is returned.
     */
    private ColorSet parseFile(File file) {
        try {
            return new JsonConverter().readValue(file, ColorSet.class);
        } catch (JsonParseException e) {
            if(BuildConfigReader.debug) e.printStackTrace();
        } catch (JsonMappingException e) {
            if(BuildConfigReader.debug) e.printStackTrace();
        } catch (IOException e) {
            if(BuildConfigReader.debug) e.printStackTrace();
        }
        return null;
    }

    /**
     * Stream counterpart of parseFile, with the same null-on-failure rule.
     */
    private ColorSet parseStream(InputStream stream) {
        try {
            return new JsonConverter().readValue(stream, ColorSet.class);
        } catch (JsonParseException e) {
            if(BuildConfigReader.debug) e.printStackTrace();
        } catch (JsonMappingException e) {
            if(BuildConfigReader.debug) e.printStackTrace();
        } catch (IOException e) {
            if(BuildConfigReader.debug) e.printStackTrace();
        }
        return null;
    }

    /**
     * Relies on loadTheme writing id into theme.name and path into theme.version, so a set loaded
     * by this entry matches it. Entries with an empty id or path never match.
     */
    public boolean matchesTheme(CalendarColorSet theme) {
        if(theme == null) {
            return false;
        }
        return (!TextUtils.isEmpty(id) && id.equals(theme.name) && !TextUtils.isEmpty(path) && path.equals(theme.version));
    }

    /**
     * Loads at most once, returning a non-null cached theme as is. If opening the asset throws or
     * the file does not exist, the cache stays null and the next call tries again.
     */
    public CalendarColorSet loadTheme(Context context) {
        if(theme == null && !TextUtils.isEmpty(path)) {
            if(inAssets) {
                InputStream stream = null;
                try {
                    stream = context.getAssets().open(path);
                    theme = loadFromStream(context, stream);
                } catch (Exception e) {
                    if(BuildConfigReader.debug) e.printStackTrace();
                }finally {
                    if (stream != null) {
                        try {
                            stream.close();
                        } catch (Exception e) {
                            if(BuildConfigReader.debug) e.printStackTrace();
                        }
                    }
                }
            } else {
                File file = new File(path);
                if(file.exists()) {
                    theme = loadFromFile(context, file);
                }
            }

            if(theme != null) {
                theme.name = id;
                theme.version = path;
            }
        }
        return theme;
    }

    /**
     * A NULL-typed placeholder with an empty path, so loadTheme never loads anything for it and
     * returns null.
     */
    public static ColorSetEntry createNull(String id) {
        return new ColorSetEntry(ColorSetType.NULL, id, "", "", "", "", false, false, false, null);
    }

    /**
     * builtIn is also passed as inAssets, so built-in presets are opened from the app assets and
     * the others from a file path.
     */
    public static ColorSetEntry createPreset(String id, String name, String description, String author, String path, boolean editable, boolean builtIn) {
        return new ColorSetEntry(ColorSetType.PRESET, id, name, description, author, path, builtIn, editable, builtIn, null);
    }

    public Integer getSortOrder() {
        return sortOrder;
    }

    public String getIconName() {
        return iconName;
    }

    public String getTag() {
        return tag;
    }

    /**
     * Example: id "a" with path "b.json" gives the type's value followed by "_a_b.json".
     * ColorSetRegistry.findById looks entries up by this string.
     */
    public String getKey() {
        return type.value() + "_" + id + "_" + path;
    }

    /**
     * @return the isNull
     */
    public boolean isNull() {
        return ColorSetType.NULL.equals(type);
    }

    /**
     * @return the isEditable
     */
    public boolean isEditable() {
        return editable;
    }

    /**
     * @return the modified
     */
    public boolean isModified() {
        return modified;
    }

    public boolean isPreset() {
        return ColorSetType.PRESET.equals(type);
    }

}
