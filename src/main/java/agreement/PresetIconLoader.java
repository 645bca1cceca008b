/*
 * Holds the app's preset icons, parsed once from a bundled XML resource into a flat list and a
 * per-Gender index. Callers reach the single instance through getInstance and must call init
 * before lookups. Until then both collections are empty, so every lookup returns null or an empty
 * list. The flat list serves key lookups, including resolvePresetIcon for EventDisplayUtils, and
 * the index serves group lookups.
 */
package agreement;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;
import android.util.Log;

import com.quatefen.agenda.R;
import com.quatefen.sdk_ui.model.PresetIcon;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import app.astro.EventDisplayUtils;
import app.util.BuildConfigReader;
import types.Gender;
import types2.TargetGender;

public class PresetIconLoader implements EventDisplayUtils.PresetIconResolver {
    private static final String LOG_TAG = "a0";
    private Context context = null;
    /**
     * Volatile so that the unsynchronized first check in init sees a load completed by another
     * thread.
     */
    private volatile boolean loaded = false;
    private final List<PresetIcon> icons = new ArrayList<>();
    private final Map<Gender, List<PresetIcon>> iconsByGroup = new HashMap<>();

    /**
     * Each icon element needs id, groups and resource attributes. A missing one throws inside the
     * loop and is caught below, which leaves in place the icons read so far.
     */
    private void loadIcons(Context context) {
        icons.clear();
        InputStream in = null;
        try {
            Resources resources = context.getResources();
            in = resources.openRawResource(R.raw.preset_icons);

            DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
            DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
            Document doc = dBuilder.parse(in);
            Element element = doc.getDocumentElement();
            NodeList nl = element.getElementsByTagName("icon");
            if (nl != null) {
                for (int i = 0; i < nl.getLength(); i++) {
                    Node node = nl.item(i);
                    Node id = node.getAttributes().getNamedItem("id");
                    Node groups = node.getAttributes().getNamedItem("groups");
                    Node resource = node.getAttributes().getNamedItem("resource");
                    String key = id.getNodeValue();
                    String groupNames = groups.getNodeValue();
                    List<Gender> itemGroups = new ArrayList<>();
                    // The groups value is split on commas and each name is mapped with
                    // Gender.valueOfSelf. Names that map to null are skipped, and a name listed
                    // twice adds the icon to that group only once.
                    if (!TextUtils.isEmpty(groupNames)) {
                        String[] nameArray = TextUtils.split(groupNames, ",");
                        if (nameArray != null) {
                            for (String name : nameArray) {
                                Gender self = Gender.valueOfSelf(name);
                                if (self != null && !itemGroups.contains(self)) {
                                    itemGroups.add(self);
                                }
                            }
                        }
                    }
                    // The icon's URL is the configured preset-icon URL prefix followed by the id,
                    // and its image is the drawable named by resource; getIdentifier gives 0 when
                    // no such drawable exists.
                    PresetIcon newItem = new PresetIcon(BuildConfigReader.quatefenContentPresetIconUrl + key, resources.getIdentifier(resource.getNodeValue(), "drawable", context.getPackageName()));
                    icons.add(newItem);

                    for (Gender group : itemGroups) {
                        // Creates the group's list on first use and stores it back in the map.
                        List<PresetIcon> groupItems = iconsByGroup.get(group);
                        if (groupItems == null) {
                            groupItems = new ArrayList<>();
                        }
                        groupItems.add(newItem);
                        iconsByGroup.put(group, groupItems);
                    }
                }
            }
        } catch (Exception e) {
            if (BuildConfigReader.debug) {
                Log.e(LOG_TAG, "Failed to initialize icons.", e);
            }
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                }
            }
        }
    }

    public PresetIcon findIconByKey(String key) {
        // Linear scan returning the first icon that PresetIcon.matchesName accepts, or null.
        for (PresetIcon item : icons) {
            if (PresetIcon.matchesName(item, key)) {
                return item;
            }
        }
        return null;
    }

    public List<PresetIcon> findIconsByGroup(Gender group) {
        List<PresetIcon> groupItems = iconsByGroup.get(group);
        // Returns the stored list itself, or the shared EMPTY_ICONS when the group has no icons.
        return groupItems == null ? EMPTY_ICONS : groupItems;
    }

    public void init(Context context) {
        // Double-checked on the class lock, so concurrent first calls load only once; later calls
        // do nothing, even with another context.
        if (!loaded) {
            synchronized (PresetIconLoader.class) {
                if (!loaded) {
                    // Context初期化
                    this.context = context.getApplicationContext();
                    // アイコンデータの初期化
                    loadIcons(context.getApplicationContext());
                    // Complete
                    loaded = true;
                }
            }
        }
    }

    private PresetIconLoader() {
    }

    public static PresetIconLoader getInstance() {
        return SingletonHolder.INSTANCE;
    }

    @Override
    public PresetIcon resolvePresetIcon(String keyString) {
        return findIconByKey(keyString);
    }

    private static final List<PresetIcon> EMPTY_ICONS = new ArrayList<>();

    /**
     * シングルトンインスタンスホルダークラス
     */
    private static class SingletonHolder {
        private static final PresetIconLoader INSTANCE = new PresetIconLoader();
    }

	/**
	 * Converts the target with Gender.valueOfSelf and returns that group's icons.
	 */
	public List<PresetIcon> getIconsForItem(final TargetGender ti) {
        return findIconsByGroup(Gender.valueOfSelf(ti));
	}

}
