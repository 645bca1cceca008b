/*
 * Holds the preset themes, parsed once from a bundled XML resource, and looks up their display
 * names in string resources. Callers get the single instance through getInstance and must call
 * init before the other methods. init keeps the application context that getThemeName needs.
 */
package agreement;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;
import android.util.Log;

import com.quatefen.agenda.R;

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

import product.ThemeProductInfo;
import app.util.BuildConfigReader;

public class ThemePresetLoader {
    private static final String LOG_TAG = "b0";
    private Context context = null;
    private volatile boolean loaded = false;
    private final List<ThemeProductInfo> themes = new ArrayList<>();

    /**
     * Each theme element must carry id and path attributes. A missing one throws and is caught
     * below, which stops parsing but keeps the themes read so far.
     */
    private void loadThemes(Context context) {
        themes.clear();
        InputStream in = null;
        try {
            Resources resources = context.getResources();
            in = resources.openRawResource(R.raw.preset_themes);

            DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
            DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
            Document doc = dBuilder.parse(in);
            Element element = doc.getDocumentElement();
            NodeList nl = element.getElementsByTagName("theme");
            if (nl != null) {
                for (int i = 0; i < nl.getLength(); i++) {
                    Node node = nl.item(i);
                    Node id = node.getAttributes().getNamedItem("id");
                    Node path = node.getAttributes().getNamedItem("path");
                    String key = id.getNodeValue();
                    String fullPath = path.getNodeValue();

                    // The id and path go to ThemeProductInfo.create unchanged.
                    themes.add(ThemeProductInfo.create(key, fullPath));
                }
            }
        } catch (Exception e) {
            if (BuildConfigReader.debug) {
                Log.e(LOG_TAG, "Failed to initialize themes.", e);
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

    /**
     * Linear scan returning the first theme that ThemeProductInfo.matchesId accepts, or null.
     */
    public ThemeProductInfo findTheme(String themeId) {
        for (ThemeProductInfo theme : themes) {
            if (ThemeProductInfo.matchesId(theme, themeId)) {
                return theme;
            }
        }
        return null;
    }

    public String getThemeName(String themeId) {
        if (!TextUtils.isEmpty(themeId)) {
            // Looks up a string resource named preset_theme_name_ plus the id, so id "blue" looks
            // for preset_theme_name_blue. getIdentifier returns 0 when none exists, which yields
            // an empty string, as does an empty id.
            int id = context.getResources().getIdentifier("preset_theme_name_" + themeId, "string", context.getPackageName());
            if (id > 0) {
                return context.getString(id);
            }
        }
        return "";
    }

    public void init(Context context) {
        // Double-checked on the class lock so the themes load only once; calls after the first
        // ignore their context.
        if (!loaded) {
            synchronized (ThemePresetLoader.class) {
                if (!loaded) {
                    // Context初期化
                    this.context = context.getApplicationContext();
                    // データの初期化
                    loadThemes(context.getApplicationContext());
                    // Complete
                    loaded = true;
                }
            }
        }
    }

    private ThemePresetLoader() {
    }

    public static ThemePresetLoader getInstance() {
        return SingletonHolder.INSTANCE;
    }

    /**
     * シングルトンインスタンスホルダークラス
     */
    private static class SingletonHolder {
        private static final ThemePresetLoader INSTANCE = new ThemePresetLoader();
    }

    /**
     * A null theme yields an empty string, like an unknown id.
     */
    public String getThemeDisplayName(final ThemeProductInfo theme) {
        if (theme != null) {
            return getThemeName(theme.productId);
        }
        return "";
    }

	/**
	 * Returns the loader's own list rather than a copy.
	 */
	public List<ThemeProductInfo> getThemes() {
		return themes;
	}

}
