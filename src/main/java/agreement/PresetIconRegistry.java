/*
 * Loads, once per process, a fixed set of preset icons from an XML raw resource and answers
 * lookups by id and by Gender group. init must run first; before it, findIcon returns null and
 * each group lookup returns the shared empty list. Each icon element yields one PresetIcon, built
 * from a configured URL prefix plus the id attribute and the drawable id found by resource name.
 * That icon is appended to the flat list and to the list of each group it names.
 */
package agreement;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;
import android.util.Log;

import com.quatefen.agenda.R;
import com.quatefen.sdk_ui.model.PresetIcon;

import app.astro.EventDisplayUtils;
import app.util.BuildConfigReader;
import types.Gender;
import types2.TargetGender;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class PresetIconRegistry implements EventDisplayUtils.PresetIconResolver {

    private static final String LOG_TAG = "t";

    private Context appContext = null;
    /**
     * volatile so that the unsynchronized first check in init sees a load completed on another
     * thread.
     */
    private volatile boolean initialized = false;
    private final List<PresetIcon> icons = new ArrayList<>();
    private final Map<Gender, List<PresetIcon>> iconsByGroup = new HashMap<>();

    /**
     * レガシーアイコンを組み込みリソースから読み込む。
     *
     * @param context Context
     */
    private void loadLegacyIcons(Context context) {
        icons.clear();

        InputStream in = null;
        try {
            Resources res = context.getResources();
            in = res.openRawResource(R.raw.legacy_icons);
            Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in);
            NodeList iconsNode = doc.getDocumentElement().getElementsByTagName("icon");
            if (iconsNode != null) {
                for (int i = 0; i < iconsNode.getLength(); i++) {
                    Node icon = iconsNode.item(i);
                    Node idNode = icon.getAttributes().getNamedItem("id");
                    Node groupsNode = icon.getAttributes().getNamedItem("groups");
                    Node resourceNode = icon.getAttributes().getNamedItem("resource");

                    // A missing id, groups or resource attribute makes getNamedItem return null
                    // and throws here; the catch ends the whole loop, so icons read before the bad
                    // element stay and later ones are lost.
                    String id = idNode.getNodeValue();
                    String groups = groupsNode.getNodeValue();
                    String resource = resourceNode.getNodeValue();
                    List<Gender> identifiers = new ArrayList<>();
                    if (!TextUtils.isEmpty(groups)) {
                        // Groups are comma separated; values that valueOfSelf maps to null are
                        // dropped, and a group listed twice still receives the icon only once.
                        String[] strings = TextUtils.split(groups, ",");
                        if (strings != null) {
                            for (String string : strings) {
                                Gender gender = Gender.valueOfSelf(string);
                                if (gender != null && !identifiers.contains(gender)) {
                                    identifiers.add(gender);
                                }
                            }
                        }
                    }

                    // アイコンを生成
                    PresetIcon entity = new PresetIcon(BuildConfigReader.quatefenContentPresetIconUrl + id, res.getIdentifier(resource, "drawable", context.getPackageName()));
                    // The icon is kept even when getIdentifier found no drawable of that name and
                    // gave 0.
                    icons.add(entity);
                    // 対象グループに追加
                    for (Gender identifier : identifiers) {
                        // A group's list is created with its first icon; later icons append in
                        // file order.
                        List<PresetIcon> mapped = iconsByGroup.get(identifier);
                        if (mapped == null) {
                            mapped = new ArrayList<>();
                        }
                        mapped.add(entity);
                        iconsByGroup.put(identifier, mapped);
                    }
                }
            }
        } catch (Exception e) {
            // Parse failures are logged in debug builds only; init still marks the registry
            // initialized afterwards, so a failed load is not retried.
            if (BuildConfigReader.DEBUG) Log.e(LOG_TAG, "Failed to initialize icons.", e);
        } finally {
            if (in != null) try {
                in.close();
            } catch (IOException ignore) {
            }
        }
    }

    /**
     * PresetIconRegistry クラスの新しいインスタンスを構築します。
     */
    private PresetIconRegistry() {
        super();
    }

    /**
     * インスタンスを取得します。
     *
     * @return PresetIconRegistry インスタンス
     */
    public static PresetIconRegistry getInstance() {
        // The holder creates the instance on first call; icons are not loaded until init runs.
        return Holder.INSTANCE;
    }

    private static class Holder {
        private static final PresetIconRegistry INSTANCE = new PresetIconRegistry();
    }

    /**
     * One list shared by every lookup of a group that has no icons.
     */
    private static final List<PresetIcon> EMPTY_ICONS = new ArrayList<>();

    /**
     * 指定されたIDの組み込みアイコンを返します。
     *
     * @param id アイコンID
     * @return アイコン
     */
    @Override
    public PresetIcon resolvePresetIcon(String id) {
        return findIcon(id);
    }

    /**
     * プリセットアイコンを持っているかどうかをチェックします。
     *
     * @param icon チェック対象のアイコン
     * @return プリセットの場合は true、それ以外は false
     */
    public boolean hasIcon(PresetIcon icon) {
        // Matches by name against the loaded icons rather than by object identity, so an
        // equal-named icon built elsewhere also counts.
        return icon != null && icon.name != null && findIcon(icon.name) != null;
    }

    /**
     * 指定されたIDの組み込みアイコンを返します。
     *
     * @param id アイコンID
     * @return アイコン
     */
    public PresetIcon findIcon(String id) {
        // Linear scan in file order; when several entries satisfy matchesName, the first one wins.
        for (PresetIcon entity : icons) {
            if (PresetIcon.matchesName(entity, id)) {
                return entity;
            }
        }
        return null;
    }

    /**
     * 指定されたグループの組み込みアイコンを返します。
     *
     * @param type グループタイプ
     * @return グループの全アイコン
     */
    public List<PresetIcon> getIconsForType(TargetGender type) {
        // A null from valueOfSelf also ends in the empty list, because the HashMap lookup with a
        // null key finds nothing.
        return getIconsByGroup(Gender.valueOfSelf(type));
    }

    /**
     * 指定されたグループの組み込みアイコンを返します。
     *
     * @param group グループ
     * @return グループの全アイコン
     */
    public List<PresetIcon> getIconsByGroup(Gender group) {
        List<PresetIcon> mapped = iconsByGroup.get(group);
        // Returns the registry's own list for the group, not a copy.
        return mapped == null ? EMPTY_ICONS : mapped;
    }

    public void init(final Context appContext) {
        if (initialized) {
            return;
        }
        // Double-checked locking on the class object: the second check stops a thread that waited
        // on the lock from loading again.
        synchronized (PresetIconRegistry.class) {
            if (initialized) {
                return;
            }
            this.appContext = appContext.getApplicationContext();
            loadLegacyIcons(appContext.getApplicationContext());
            initialized = true;
        }
    }
}
