/*
 * Holds the process-wide list of built-in colour sets, read once from an XML raw resource. init
 * stores the application context and fills the list on its first call only; later calls do
 * nothing, even when given another file. Lookups then run over that list by type and id, by getKey
 * string, or by index for the default. lookupName resolves display names from string resources,
 * using the context that init stored.
 */
package app.theme;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;
import android.util.Log;

import calendar2.CalendarColorIds;
import app.util.BuildConfigReader;
import db.ColorSetType;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ColorSetRegistry {

    private static final String TAG = "g";

    private static boolean debugLogging = BuildConfigReader.debug & true;

    private Context appContext = null;

    private File dataFile = null;

    private boolean loaded = false;

    private final List<ColorSetEntry> entries = new ArrayList<ColorSetEntry>();

    /**
     * Holder idiom: the JVM creates the single instance on the first getInstance call.
     */
    private static class RegistryHolder {
        private static final ColorSetRegistry instance = new ColorSetRegistry();
    }

    private ColorSetRegistry() {}

    public static ColorSetRegistry getInstance() {
        return RegistryHolder.instance;
    }

    /**
     * The second check inside the lock stops two threads that both saw loaded as false from
     * loading twice. loaded is set after loadEntries returns even when loading failed, so a failed
     * load is not retried.
     */
    public void init(Context context, File file) {
        if(!loaded) {
            synchronized (ColorSetRegistry.class) {
                if(!loaded) {
                    appContext = context.getApplicationContext();
                    dataFile = file;
                    loadEntries(context.getApplicationContext(), file, debugLogging);
                    loaded = true;
                }
            }
        }
    }

    /**
     * Returns the registry's own list, not a copy, so changes made by callers affect every later
     * lookup.
     */
    public List<ColorSetEntry> getEntries() {
        return entries;
    }

    public ColorSetEntry findEntry(ColorSetType type, String id) {
        for (ColorSetEntry entry : entries) {
            if(ColorSetEntry.matches(entry, type, id)) {
                return entry;
            }
        }
        return null;
    }

    public ColorSetEntry findById(String key) {
        if(!TextUtils.isEmpty(key)) {
            for (ColorSetEntry entry : entries) {
                if(key.equals(entry.getKey())) {
                    return entry;
                }
            }
        }
        return null;
    }

    /**
     * Each colorset element becomes a built-in preset, in document order. id, name, description,
     * author and path must all be present: a missing one throws in getNodeValue, the catch below
     * ends the loop, and entries added before it stay. The etc attribute makes the entry editable
     * only when its value is "true" in any letter case.
     */
    private void loadEntries(Context context, File file, boolean debug) {
        // Clearing first means the list holds only this load's entries.
        entries.clear();
        InputStream input = null;
        try {
            Resources resources = context.getResources();

            input = resources.openRawResource(CalendarColorIds.caption_unchecked);
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            DocumentBuilder builder = factory.newDocumentBuilder();
            Document doc = builder.parse(input);
            final Element root = doc.getDocumentElement();
            final NodeList sets = root.getElementsByTagName("colorset");
            if (sets != null) {
                for (int i = 0; i < sets.getLength(); i++) {
                    final Node n = sets.item(i);
                    final Node id = n.getAttributes().getNamedItem("id");
                    final Node name = n.getAttributes().getNamedItem("name");
                    final Node description = n.getAttributes().getNamedItem("description");
                    final Node author = n.getAttributes().getNamedItem("author");
                    final Node path = n.getAttributes().getNamedItem("path");
                    final Node editable = n.getAttributes().getNamedItem("etc");
                    final String csId = id.getNodeValue();
                    final String csName = name.getNodeValue();
                    final String csDesc = description.getNodeValue();
                    final String csAuthor = author.getNodeValue();
                    final String csPath = path.getNodeValue();
                    final boolean csEditable = (editable != null && editable.getNodeValue() != null && editable.getNodeValue().toLowerCase().equals("true"));

                    entries.add(ColorSetEntry.createPreset(csId, csName, csDesc, csAuthor, csPath, csEditable, true));
                }
            }

        } catch (Exception e) {
            if(BuildConfigReader.debug)
                Log.e(TAG, "Failed to initialize colorsets.", e);
        }finally{
            if (input != null) {
                try {
                    input.close();
                } catch (IOException e) {
                }
            }
        }
    }

    /**
     * Call only after init, which sets appContext. The string resource is named
     * quatefen_res_colorset_name_ followed by the id, and getIdentifier returns 0 when there is
     * none, which gives the empty string.
     */
    public String lookupName(String themeId) {
        if(!TextUtils.isEmpty(themeId)) {
            int id = appContext.getResources().getIdentifier("quatefen_res_colorset_name_" + themeId, "string", appContext.getPackageName());
            if(id > 0) {
                return appContext.getString(id);
            }
        }
        return "";
    }

    public String getEntryName(ColorSetEntry entry) {
        if(entry == null) {
            return "";
        }
        return lookupName(entry.id);
    }

    /**
     * Returns the entry at index 2, the third in document order, or null when nothing was loaded.
     */
    public ColorSetEntry getDefaultEntry() {
        return entries.isEmpty() ? null : entries.get(2);
    }

}
