package app.prefs;

import android.content.SharedPreferences;

/**
 * 設定ストレージ基底クラス
 */
public abstract class BasePreferences {

    /**
     * グループを区別する
     */
    protected interface Scope{}

    /**
     * 指定グループのストレージを取得する
     * @param scope グループ
     * @return ストレージ
     */
    protected abstract SharedPreferences getScopedPrefs(Scope scope);

    /**
     * デフォルトのストレージを取得する
     * @return ストレージ
     */
    protected abstract SharedPreferences getDefaultPrefs();

    /**
     * 値を保存する
     * @param prefs ストレージ
     * @param key キー
     * @param value 値
     */
    protected void putBoolean(SharedPreferences prefs, String key, boolean value) {
        // A null storage, which happens before a subclass has a context, makes every write a
        // silent no-op.
        if(prefs == null) return;
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(key, value);
        // apply() returns nothing, so a write that fails to persist is not reported to callers.
        editor.apply();
    }

    /**
     * 値を保存する
     * @param prefs ストレージ
     * @param key キー
     * @param value 値
     */
    protected void putInt(SharedPreferences prefs, String key, int value) {
        if(prefs == null) return;
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(key, value);
        editor.apply();
    }

    /**
     * 値を保存する
     * @param prefs ストレージ
     * @param key キー
     * @param value 値
     */
    protected void putLong(SharedPreferences prefs, String key, long value) {
        if(prefs == null) return;
        SharedPreferences.Editor editor = prefs.edit();
        editor.putLong(key, value);
        editor.apply();
    }

    /**
     * 値を保存する
     * @param prefs ストレージ
     * @param key キー
     * @param value 値
     */
    protected void putString(SharedPreferences prefs, String key, String value) {
        if(prefs == null) return;
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(key, value);
        editor.apply();
    }

    /**
     * 値を保存する
     * @param key キー
     * @param value 値
     * @param scope グループ
     */
    protected void putStringScoped(Scope scope, String key, String value) {
        // Scoped variants resolve the scope through getScopedPrefs and then call the overridable
        // put/get/contains. A subclass that overrides those, such as a caching layer, also applies
        // to scoped calls.
        putString(getScopedPrefs(scope), key, value);
    }

    /**
     * デフォルトのストレージに値を保存する
     * @param key キー
     * @param value 値
     */
    public void putStringDefault(String key, String value) {
        // The Default variants always target getDefaultPrefs(). Which storage that is, and whether
        // it changes over time, is up to the subclass.
        putString(getDefaultPrefs(), key, value);
    }

    /**
     * 値を保存する
     * @param key キー
     * @param value 値
     */
    public void putBooleanDefault(String key, boolean value) {
        putBoolean(getDefaultPrefs(), key, value);
    }

    /**
     * 値を保存する
     * @param key キー
     * @param value 値
     */
    public void putIntDefault(String key, int value) {
        putInt(getDefaultPrefs(), key, value);
    }

    /**
     * 値を保存する
     * @param key キー
     * @param value 値
     */
    public void putLongDefault(String key, long value) {
        putLong(getDefaultPrefs(), key, value);
    }

    /**
     * 値を削除する
     * @param prefs ストレージ
     * @param key 削除する値
     */
    protected void remove(SharedPreferences prefs, String key) {
        // Removing a key that does not exist is harmless; the same null-storage rule as the writes
        // applies.
        if(prefs == null) return;
        SharedPreferences.Editor editor = prefs.edit();
        editor.remove(key);
        editor.apply();
    }

    /**
     * 値を削除する
     * @param key 削除する値
     * @param scope グループ
     */
    protected void removeScoped(Scope scope, String key) {
        remove(getScopedPrefs(scope), key);
    }

    /**
     * デフォルトのストレージから値を削除する
     * @param key 削除する値
     */
    public void removeDefault(String key) {
        remove(getDefaultPrefs(), key);
    }

    /**
     * 値が存在するか判定する
     * @param prefs ストレージ
     * @param key 対象の値
     * @return 存在すればtrue
     */
    protected boolean contains(SharedPreferences prefs, String key) {
        // Unavailable storage and a missing key both give false, so callers cannot tell the two
        // cases apart.
        if(prefs == null) return false;
        return prefs.contains(key);
    }

    /**
     * 値が存在するか判定する
     * @param key 対象の値
     * @param scope グループ
     * @return 存在すればtrue
     */
    protected boolean containsScoped(Scope scope, String key) {
        return contains(getScopedPrefs(scope), key);
    }

    /**
     * デフォルトのストレージから値が存在するか判定する
     * @param key 対象の値
     * @return 存在すればtrue
     */
    public boolean containsDefault(String key) {
        return contains(getDefaultPrefs(), key);
    }

    /**
     * 値を取得する
     * @param prefs ストレージ
     * @param key キー
     * @param defValue デフォルト値
     * @return 値が存在すれば取得した値。存在しなければdefValue。
     */
    protected boolean getBoolean(SharedPreferences prefs, String key, boolean defValue) {
        // Null storage returns defValue. Otherwise defValue only applies when the storage itself
        // lacks the key.
        if(prefs == null) return defValue;
        return prefs.getBoolean(key, defValue);
    }

    /**
     * 値を取得する
     * @param key キー
     * @param defValue デフォルト値
     * @param scope グループ
     * @return 値が存在すれば取得した値。存在しなければdefValue。
     */
    protected boolean getBooleanScoped(Scope scope, String key, boolean defValue) {
        return getBoolean(getScopedPrefs(scope), key, defValue);
    }

    /**
     * デフォルトのストレージから値を取得する
     * @param key キー
     * @param defValue デフォルト値
     * @return 値が存在すれば取得した値。存在しなければdefValue。
     */
    public boolean getBooleanDefault(String key, boolean defValue) {
        return getBoolean(getDefaultPrefs(), key, defValue);
    }

    /**
     * 値を取得する
     * @param prefs ストレージ
     * @param key キー
     * @param defValue デフォルト値
     * @return 値が存在すれば取得した値。存在しなければdefValue。
     */
    protected int getInt(SharedPreferences prefs, String key, int defValue) {
        if(prefs == null) return defValue;
        return prefs.getInt(key, defValue);
    }

    /**
     * 値を取得する
     * @param key キー
     * @param defValue デフォルト値
     * @param scope グループ
     * @return 値が存在すれば取得した値。存在しなければdefValue。
     */
    protected int getIntScoped(Scope scope, String key, int defValue) {
        return getInt(getScopedPrefs(scope), key, defValue);
    }

    /**
     * デフォルトのストレージから値を取得する
     * @param key キー
     * @param defValue デフォルト値
     * @return 値が存在すれば取得した値。存在しなければdefValue。
     */
    public int getIntDefault(String key, int defValue) {
        return getInt(getDefaultPrefs(), key, defValue);
    }

    /**
     * 値を取得する
     * @param prefs ストレージ
     * @param key キー
     * @param defValue デフォルト値
     * @return 値が存在すれば取得した値。存在しなければdefValue。
     */
    protected long getLong(SharedPreferences prefs, String key, long defValue) {
        if(prefs == null) return defValue;
        return prefs.getLong(key, defValue);
    }

    /**
     * デフォルトのストレージから値を取得する
     * @param key キー
     * @param defValue デフォルト値
     * @return 値が存在すれば取得した値。存在しなければdefValue。
     */
    public long getLongDefault(String key, long defValue) {
        return getLong(getDefaultPrefs(), key, defValue);
    }

    /**
     * 値を取得する
     * @param prefs ストレージ
     * @param key キー
     * @param defValue デフォルト値
     * @return 値が存在すれば取得した値。存在しなければdefValue。
     */
    protected String getString(SharedPreferences prefs, String key, String defValue) {
        // defValue may be null here, which lets callers detect an absent key. For example,
        // getString(prefs, "k", null) returns null when "k" is missing.
        if(prefs == null) return defValue;
        return prefs.getString(key, defValue);
    }

    /**
     * 値を取得する
     * @param key キー
     * @param defValue デフォルト値
     * @param scope グループ
     * @return 値が存在すれば取得した値。存在しなければdefValue。
     */
    protected String getStringScoped(Scope scope, String key, String defValue) {
        return getString(getScopedPrefs(scope), key, defValue);
    }

    /**
     * デフォルトのストレージから値を取得する
     * @param key キー
     * @param defValue デフォルト値
     * @return 値が存在すれば取得した値。存在しなければdefValue。
     */
    public String getStringDefault(String key, String defValue) {
        return getString(getDefaultPrefs(), key, defValue);
    }
}
