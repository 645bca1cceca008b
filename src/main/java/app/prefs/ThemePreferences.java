/*
 * Stores theme and design settings in provider-backed storages, one per pair of scope name and
 * theme product id, and resolves reads through an ordered list of such pairs. updateScopes reads
 * the active product id for the current scope name and rebuilds the list from the most specific
 * pair down to the shared common pair; getScopes hands out a cached copy. The overridden default
 * getters walk the list and return from the first pair holding the key, while default writes and
 * removals touch only the current pair. The color set and font getters add a last-preset entry in
 * the common pair as fallback. init must run first, since without a context every storage lookup
 * is null.
 */
package app.prefs;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.quatefen.open.db.InternalContract;
import com.quatefen.open.define.CalendarId;

import db.ColorSetType;
import db.IconSetType;

import app.theme.ColorSetEntry;
import app.theme.ColorSetRegistry;
import app.theme.FontInfo;

import app.dao.DataGateway;
import app.dao.provider.DaoManager;
import app.util.ProviderPreferences;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * テーマに関するストレージ
 */
public class ThemePreferences extends CachedPreferences {

    /** アプリケーションコンテキスト */
    private Context context = null;

    /** テーマストレージのキャッシュ */
    private final LinkedHashMap<String, SharedPreferences> prefsCache = new LinkedHashMap<String, SharedPreferences>(16, 0.75f) {
        @Override
        protected boolean removeEldestEntry(Map.Entry eldest) {
            // Bounds the map to 16 pairs by evicting the oldest insertion when a 17th is added; an
            // evicted pair's storage is recreated on its next use.
            return size() > 16;
        }
    };

    /** カレンダーID */
    private CalendarId calendarId = null;

    /** グループ */
    private String scopeName = "common";

    /** テーマ商品ID */
    private String productId = "common";

    /** グループ一覧 */
    private final List<ThemeScope> scopes = new ArrayList<>();

    /** キャッシュ */
    private List<ThemeScope> cachedScopes = null;

    /** 共通グループ */
    private final ThemeScope commonScope = new ThemeScope("common", "common");

    /**
     * Private so the holder below creates the only instance.
     */
    private ThemePreferences(){}

    /**
     * シングルトン保持クラス
     */
    private static class Holder {
        /**
         * Built once, on the first getInstance call, by class initialization.
         */
        private final static ThemePreferences INSTANCE = new ThemePreferences();
    }

    /**
     * シングルトンインスタンス
     * @return インスタンス
     */
    public static ThemePreferences getInstance() {
        return Holder.INSTANCE;
    }

    /**
     * カレンダーのスコープ
     */
    private class ThemeScope implements Scope {

        /** カレンダーID */
        public String scopeName;

        /** テーマ商品ID */
        public String productId;

        /**
         * コンストラクタ
         * @param scopeName カレンダーID
         * @param productId テーマ商品ID
         */
        public ThemeScope(String scopeName, String productId) {
            // ThemeScope is an inner class, so each instance also refers to the ThemePreferences
            // that created it.
            this.scopeName = scopeName;
            this.productId = productId;
        }
    }

    /**
     * スコープをキャッシュする
     * @return スコープ
     */
    private List<ThemeScope> getScopes() {
        // Reads the cached copy without locking. On a miss, the copy is made under the instance
        // lock, which updateScopes also holds while replacing the list, so no caller iterates a
        // list that is being cleared or refilled.
        List<ThemeScope> scopes = this.cachedScopes;
        if (scopes == null) {
            synchronized (this) {
                scopes = this.cachedScopes;
                if (scopes == null) {
                    this.cachedScopes = scopes = new ArrayList<>(this.scopes);
                }
            }
        }
        return scopes;
    }

    /**
     * カレンダーとテーマの設定ストレージを取得する
     * @param calendarId カレンダーID
     * @param productId テーマ商品ID
     * @return ストレージ
     */
    private SharedPreferences getPrefs(String calendarId, String productId) {
        // Before init there is no context, so null is returned and reads fall back to their
        // defaults.
        if (context == null) {
            return null;
        }
        // Example: the pair ("common", "p1") is cached under "common@@@p1@@@".
        final String cacheKey = buildScopeKey(calendarId, productId);
        SharedPreferences prefs = prefsCache.get(cacheKey);
        if (prefs == null) {
            // Locks on the ProviderPreferences class object, shared with GeneralPreferences, and
            // rechecks so each pair gets exactly one ProviderPreferences backed by its own
            // ProviderEditor.
            synchronized (ProviderPreferences.class) {
                prefs = prefsCache.get(cacheKey);
                if (prefs == null) {
                    ProviderEditor editor = new ProviderEditor(calendarId, productId);
                    prefs = new ProviderPreferences(context, editor);
                    prefsCache.put(cacheKey, prefs);
                }
            }
        }
        return prefs;
    }

    /**
     * キーを構築する
     * @param calendarId カレンダーID
     * @param productId テーマ商品ID
     * @return キー
     */
    private String buildScopeKey(String calendarId, String productId) {
        return calendarId + "@@@" + productId + "@@@";
    }

    /**
     * テーマ商品IDをクリアする
     * @param calendarId カレンダーID
     */
    private void clearThemeProduct(String calendarId) {
        // The active product id is kept in the pair (calendar id, "common") rather than in a
        // product pair, so it can be read before the product is known.
        removeScoped(new ThemeScope(calendarId, "common"), "active_theme_product_id");
    }

    /**
     * テーマ商品IDを取得する
     * @param calendarId カレンダーID
     * @return テーマ商品ID
     */
    private String getThemeProductId(String calendarId) {
        return getStringScoped(new ThemeScope(calendarId, "common"), "active_theme_product_id", null);
    }

    /**
     * テーマ商品IDを更新する
     * @param calendarId カレンダーID
     * @param productId テーマ商品ID
     */
    private void putThemeProductId(String calendarId, String productId) {
        putStringScoped(new ThemeScope(calendarId, "common"), "active_theme_product_id", productId);
    }

    /**
     * スコープを更新する
     * @param fallbackCalendarId フォールバックするカレンダーID
     */
    private void updateScopes(CalendarId fallbackCalendarId) {
        // テーマ利用対象とするカレンダーIDを特定する
        String scopeName = (fallbackCalendarId != null && !fallbackCalendarId.equals(this.calendarId)) ? fallbackCalendarId.toKeyString() : "common";
        // With a null argument, which init and reloadScopes pass, the scope name is "common";
        // otherwise the argument's key string is used unless it equals the calendarId field.
        this.scopeName = scopeName;

        // 対応するアクティブなテーマ商品IDを取得する
        String productId = getThemeProductId(scopeName);
        // A missing or empty stored id becomes "common", so a scope without a theme reads only
        // product-independent pairs.
        this.productId = productId = TextUtils.isEmpty(productId) ? "common" : productId;

        // List order is lookup priority, and the conditions skip pairs that would repeat an
        // earlier one. Examples: scope "c5" with product "p1" gives (c5,p1), (c5,common),
        // (common,p1), (common,common); scope "common" with "p1" gives (common,p1),
        // (common,common); scope and product both "common" give only (common,common).
        List<ThemeScope> scopes = new ArrayList<>();

        // 【指定カレンダーID, 指定テーマ商品ID】
        scopes.add(new ThemeScope(scopeName, productId));
        // 【指定カレンダーID, common】
        if (!"common".equals(productId)) {
            scopes.add(new ThemeScope(scopeName, "common"));
        }
        // 【common, 指定テーマ商品ID】
        if (!"common".equals(scopeName) && !"common".equals(productId)) {
            scopes.add(new ThemeScope("common", productId));
        }
        // 【common, common】
        if (!"common".equals(scopeName)) {
            scopes.add(new ThemeScope("common", "common"));
        }
        // Clearing cachedScopes under the lock makes the next getScopes copy the new list; callers
        // already holding the old copy keep iterating it unchanged.
        synchronized (this) {
            this.cachedScopes = null;
            this.scopes.clear();
            this.scopes.addAll(scopes);
        }
    }

    /**
     * アプリーケーション起動時に呼び出す
     * @param context コンテキスト
     */
    public void init(Context context) {
        // Scopes are built after the context is set, because reading the stored product id needs
        // storage.
        this.context = context.getApplicationContext();
        // テーマ設定を初期化する
        updateScopes(null);
    }

    /**
     * テーマが変更されたときの処理
     * @param fallbackCalendarId フォールバックするカレンダーID
     * @param productId テーマ商品ID
     */
    public void setThemeProduct(CalendarId fallbackCalendarId, String productId) {
        // The id is written to or removed from the current scope's (scope, "common") pair before
        // the rebuild. The rebuild therefore reads the new value and moves the default storage to
        // the new product pair.
        if(!TextUtils.isEmpty(productId)) {
            putThemeProductDefault(productId);
        }else{
            resetThemeProduct();
        }
        // テーマ設定を再構築する
        reloadScopes(fallbackCalendarId);
    }

    /**
     * スコープを再構築する
     * @param fallbackCalendarId フォールバックするカレンダーID
     */
    public void reloadScopes(CalendarId fallbackCalendarId) {
        // Passes null to updateScopes, so the scope name becomes "common" and the product id is
        // read again.
        updateScopes(null);
    }

    /**
     * テーマ商品IDを反映する
     * @param productId テーマ商品ID
     */
    private void putThemeProductDefault(String productId) {
        // Uses the scope name chosen by the last rebuild.
        putThemeProductId(scopeName, productId);
    }

    /**
     * テーマ商品IDを取得する
     * @return テーマ商品ID
     */
    public String getThemeProductId() {
        // Reads storage rather than the productId field, so it can differ from the pair in use
        // until the next rebuild.
        return getThemeProductId(scopeName);
    }

    /**
     * テーマ商品IDをリセットする
     */
    private void resetThemeProduct() {
        clearThemeProduct(scopeName);
    }

    /**
     * 文字列値を取得する
     * @param key キー
     * @param defValue デフォルト値
     * @return テーマの最優先値 もしくはデフォルト値
     */
    @Override
    public String getStringDefault(String key, String defValue) {
        // The first pair in priority order that has the key decides the result; lower pairs are
        // not tried, even when a type mismatch in the cache makes that pair return defValue.
        for(final ThemeScope scope : getScopes()) {
            if(containsScoped(scope, key)) return getStringScoped(scope, key, defValue);
        }
        return defValue;
    }

    /**
     * 文字列値を取得する
     * @param key キー
     * @param defValue デフォルト値
     * @return テーマの最優先値 もしくはデフォルト値
     */
    public String getScopedString(String key, String defValue) {
        List<ThemeScope> scopes = getScopes();
        // Only the most specific pair is consulted; an empty list gives defValue.
        return scopes.size() <= 0 ? defValue : containsScoped(scopes.get(0), key) ? getStringScoped(scopes.get(0), key, defValue) : defValue;
    }

    /**
     * 文字列値を取得する
     * @param key キー
     * @param defValue デフォルト値
     * @return テーマ共通の値もしくはデフォルト値
     */
    public String getCommonString(String key, String defValue) {
        // Only the shared (common, common) pair is consulted, whatever the current scope or
        // product.
        return containsScoped(commonScope, key) ? getStringScoped(commonScope, key, defValue) : defValue;
    }

    /**
     * 文字列値を保存する
     * @param key キー
     * @param value 値
     */
    public void putCommonString(String key, String value) {
        // Writes to (common, common), which comes last in every scope list, so the same key in any
        // more specific pair overrides it.
        putStringScoped(commonScope, key, value);
    }

    /**
     * 値が存在するか判定する
     * @param key 対象の値
     * @return 存在すればtrue
     */
    @Override
    public boolean containsDefault(String key) {
        // True when any pair in the current list holds the key.
        for(final ThemeScope scope : getScopes()) {
            if(containsScoped(scope, key)) return true;
        }
        return false;
    }

    /**
     * 論理値を取得する
     * @param key キー
     * @param defValue デフォルト値
     * @return テーマの最優先値 もしくはデフォルト値
     */
    @Override
    public boolean getBooleanDefault(String key, boolean defValue) {
        for(final ThemeScope scope : getScopes()) {
            if(containsScoped(scope, key)) return getBooleanScoped(scope, key, defValue);
        }
        return defValue;
    }

    /**
     * 整数値を取得する
     * @param key キー
     * @param defValue デフォルト値
     * @return テーマの最優先値 もしくはデフォルト値
     */
    @Override
    public int getIntDefault(String key, int defValue) {
        for(final ThemeScope scope : getScopes()) {
            if(containsScoped(scope, key)) return getIntScoped(scope, key, defValue);
        }
        return defValue;
    }

    /**
     * スコープのストレージを取得する
     * @param scope スコープ
     * @return 指定スコープのストレージ
     */
    @Override
    protected SharedPreferences getScopedPrefs(Scope scope) {
        // Scopes that are not ThemeScope go to the current default pair.
        if (scope instanceof ThemeScope) {
            final ThemeScope p = (ThemeScope)scope;
            return getPrefs(p.scopeName, p.productId);
        } else {
            return getDefaultPrefs();
        }
    }

    /**
     * デフォルトのストレージを取得する
     * @return デフォルトのストレージ
     */
    @Override
    protected SharedPreferences getDefaultPrefs() {
        // This pair is always the first entry of the scope list, so default writes land in the
        // highest-priority storage and the default getters find them first.
        return getPrefs(scopeName, productId);
    }

    /**
     * デザイン設定をクリアする
     * @param calendarId 対象カレンダーID
     */
    public void deleteDesignSettings(CalendarId calendarId) {
        // A null id does nothing.
        if(calendarId == null) return;
        // カレンダー固有のデザイン設定を削除する
        final DataGateway batchBuilder = DaoManager.newBatchBuilder();
        // Deletes every design-setting row whose main id equals this calendar's key string,
        // applied as one provider batch.
        batchBuilder.deleteModelsWhere(InternalContract.DesignSetting.class, "main_id=?", new String[]{calendarId.toKeyString()});
        batchBuilder.applyBatch(context.getContentResolver(), InternalContract.AUTHORITY);
    }

    /**
     * テーマ設定をクリアする
     * @param productId テーマ商品ID
     */
    public void deleteThemeSettings(String productId) {
        // Empty ids are skipped, so no rows are matched on a blank value.
        if(TextUtils.isEmpty(productId)) return;
        final DataGateway batchBuilder = DaoManager.newBatchBuilder();
        // テーマ所有者に紐づくすべての設定を削除する
        batchBuilder.deleteModelsWhere(InternalContract.DesignSetting.class, "secondary_id=?", new String[]{productId});
        // テーマ適用カレンダーの参照先からテーマ所有者の痕跡を全て削除する
        batchBuilder.deleteModelsWhere(InternalContract.DesignSetting.class, "key=? AND value=?", new String[]{"active_theme_product_id", productId});
        // Both deletes run in one batch: rows stored under the product, and rows that name it as
        // some scope's active product, so those scopes read "common" as their product on the next
        // rebuild.
        batchBuilder.applyBatch(context.getContentResolver(), InternalContract.AUTHORITY);
    }

    /**
     * [共通]値を削除する
     * @param key キー
     */
    public void clearCommon(String key) {
        // Removes the key only from the (common, common) pair.
        removeScoped(commonScope, key);
    }

    /**
     * [ID・共通]カラーセットIDをクリアする
     */
    public void clearColorSetDefault() {
        clearColorSet(false);
    }

    /**
     * [ID・共通]フォントIDをクリアする
     */
    public void clearTextFontDefault() {
        clearTextFont(false);
    }

    /**
     * カラーセットIDをクリアする
     * @param common 共通の場合はtrue, IDの場合はfalse
     */
    public void clearColorSet(boolean common) {
        // true clears both keys from the shared common pair; false clears them from the current
        // default pair only, so the same keys in lower-priority pairs stay visible to reads.
        if(common) {
            clearCommon("active_color_set_type");
            clearCommon("active_color_set_id");
        }else {
            removeDefault("active_color_set_type");
            removeDefault("active_color_set_id");
        }
    }

    /**
     * フォントIDをクリアする
     * @param common 共通の場合はtrue, IDの場合はfalse
     */
    public void clearTextFont(boolean common) {
        if(common) {
            clearCommon("active_text_font_type");
            clearCommon("active_text_font_id");
        }else {
            removeDefault("active_text_font_type");
            removeDefault("active_text_font_id");
        }
    }

    /**
     * [ID・共通]カラーセットを保存する
     * @param colorSet カラーセット
     */
    public void setColorSetDefault(ColorSetEntry colorSet) {
        setColorSet(colorSet, false);
    }

    /**
     * [ID・共通]テキストフォントを保存する
     * @param textFont テキストフォント
     */
    public void setTextFontDefault(FontInfo textFont) {
        setTextFont(textFont, false);
    }
    
    /**
     * カラーセットを保存する
     * @param colorSet カラーセット
     * @param common 共通の場合はtrue, IDの場合はfalse
     */
    public void setColorSet(ColorSetEntry colorSet, boolean common) {
        if(colorSet == null) return;
        // A preset is also remembered in the common pair whether or not common is set, so
        // getColorSet can fall back to it when the active entry is not found.
        if(ColorSetType.PRESET.equals(colorSet.type)) {
            putCommonString("last_preset_color_set_id", colorSet.id);
        }
        if(common) {
            putCommonString("active_color_set_type", colorSet.type.value());
            putCommonString("active_color_set_id", colorSet.id);
        }else{
            putStringDefault("active_color_set_type", colorSet.type.value());
            putStringDefault("active_color_set_id", colorSet.id);
        }
    }

    /**
     * テキストフォントを保存する
     * @param textFont テキストフォント
     * @param common 共通の場合はtrue, IDの場合はfalse
     */
    public void setTextFont(FontInfo textFont, boolean common) {
        if(textFont == null) return;
        // Preset fonts are likewise remembered in the common pair for the fallback in getTextFont.
        if(IconSetType.PRESET.equals(textFont.type)) {
            putCommonString("last_preset_text_font_id", textFont.name);
        }
        if(common) {
            putCommonString("active_text_font_type", textFont.type.value());
            putCommonString("active_text_font_id", textFont.name);
        }else{
            putStringDefault("active_text_font_type", textFont.type.value());
            putStringDefault("active_text_font_id", textFont.name);
        }
    }

    /**
     * カラーセットを取得する
     * @return 保存されているカラーセット情報
     */
    public ColorSetEntry getColorSet() {
        String colorType = ThemePreferences.getInstance().getStringDefault("active_color_set_type", null);
        String colorSetId = ThemePreferences.getInstance().getStringDefault("active_color_set_id", null);
        // Resolution order: active type and id found through the scope list, then the last
        // remembered preset, then the registry's default entry.
        ColorSetEntry colorSet = ColorSetRegistry.getInstance().findEntry(ColorSetType.valueOfSelf(colorType), colorSetId);
        if(colorSet == null) {
            // 直前のプリセットカラー
            String lastPresetColorId = ThemePreferences.getInstance().getStringDefault("last_preset_color_set_id", null);
            colorSet = ColorSetRegistry.getInstance().findEntry(ColorSetType.PRESET, lastPresetColorId);
        }
        return colorSet != null ? colorSet : ColorSetRegistry.getInstance().getDefaultEntry();
    }

    /**
     * テキストフォントを取得する
     * @return テキストフォント
     */
    public FontInfo getTextFont() {
        String fontType = ThemePreferences.getInstance().getStringDefault("active_text_font_type", null);
        String fontId = ThemePreferences.getInstance().getStringDefault("active_text_font_id", null);
        FontInfo textFont = app.theme.FontManager.getInstance().findFont(IconSetType.valueOfSelf(fontType), fontId);
        // Unlike colors, the preset fallback is tried only when some pair in the scope list holds
        // the last-preset key.
        if(textFont == null && ThemePreferences.getInstance().containsDefault("last_preset_text_font_id")) {
            // 直前のプリセットフォント
            String lastPresetFontId = ThemePreferences.getInstance().getStringDefault("last_preset_text_font_id", null);
            textFont = app.theme.FontManager.getInstance().findFont(IconSetType.PRESET, lastPresetFontId);
        }
        return textFont != null ? textFont : app.theme.FontManager.getInstance().getDefaultFont();
    }
}
