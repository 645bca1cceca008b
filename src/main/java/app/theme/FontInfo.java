/*
 * Describes one selectable font: its type, identifier, display name, a text and a number
 * FontSource, and optional layout tuning values. The static factories fix the type and builtIn
 * flag for each origin. The main constructor pushes fromAsset into both sources, so each
 * FontSource knows whether to load from APK assets or from a file path. Typeface getters fall back
 * from number font to text font to the system default. matches and isSameAs treat any PRESET entry
 * with an empty or "system" name as the same system font.
 */
package app.theme;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Typeface;
import android.text.TextUtils;

import java.io.File;

import app.util.BuildConfigReader;
import db.IconSetType;

/**
 * フォントの設定。
 *
 */
public class FontInfo {
	
	/**
	 * Wraps a font path and caches the Typeface after the first successful load; assetBased
	 * decides whether the path is an asset name or a file path.
	 */
	public static class FontSource {
		public final String path;
		private Typeface typeface;
		private boolean assetBased;
		
		public FontSource(File file) {
			this.path = file.getAbsolutePath();
		}
		
		public FontSource(String path) {
			this.path = path;
		}
		
		/**
		 * Mutates and returns this same instance so the FontInfo constructor can set the flag
		 * inline; a source shared by two FontInfo objects keeps the flag of whichever was built
		 * last.
		 */
		private FontSource setAssetBased(boolean assetBased) {
			this.assetBased = assetBased;
			return this;
		}
		
		/**
		 * An empty path or a failed load leaves typeface null, so null is returned and the next
		 * call tries again. Asset errors are swallowed and only printed in debug builds. The file
		 * branch first checks that the file exists and returns null if it is missing.
		 */
		public Typeface load(Context context) {
			if (typeface == null && !TextUtils.isEmpty(path)) {
				if (this.assetBased) {
					AssetManager assetManager = context.getAssets();
					try {
						typeface = Typeface.createFromAsset(assetManager, path);
					} catch (Exception e) {
						if (BuildConfigReader.debug) {
							e.printStackTrace();
						}
					}
				} else {
					File file = new File(path);
					if (file.exists()) {
						typeface = Typeface.createFromFile(path);
					}
				}
			}
			return typeface;
		}
		
		/**
		 * Only reports the cache; it never triggers loading, so it stays false until load has
		 * succeeded once.
		 */
		public boolean isLoaded() {
			return typeface != null;
		}
	}
	/**
	 * フォントの種類。
	 */
	public final IconSetType type;
	/**
	 * フォントの識別子。空の場合はシステムの標準フォントを指す。
	 */
	public final String name;
	/**
	 * 表示用のフォント名。
	 */
	public final String displayName;
	/**
	 * 数字のフォントパス。
	 */
	public final FontSource numberFont;
	/**
	 * 数字以外のフォントパス。
	 */
	public final FontSource textFont;
	/**
	 * フォント説明ファイルのパス。
	 */
	public final String readme;
	/**
	 * フォントが含まれるAPKからロードするならtrue
	 */
	public final boolean fromAsset;
	/**
	 * true: プリセットフォント<br/>
	 * false: カスタムフォント
	 */
	public final boolean builtIn;
	/**
	 * true: 太字
	 */
	public final boolean bold;
	
	/**
	 * Layout tuning values, null when not supplied; verticalMarginRatio alone is replaced by 1 in
	 * the main constructor, and FontManager caps titleAlpha at 255 when reading it from XML.
	 */
	public final Float dayNumberTopMargin;
	public final Float markTextTopMargin;
	public final Float verticalMarginRatio;
	public final Float lineSpacingMultiplier;
	public final Integer titleAlpha;
	
	/**
	 * 名前のみを持つフォント情報を生成する。
	 * @param displayName 表示名
	 */
	public static FontInfo createLabelOnly(String displayName) {
		// With no sources, both typeface getters return the system default; type NULL keeps
		// isSystemFont false even though the name is null.
		return new FontInfo(IconSetType.NULL, null, displayName, null, null, null, false, false, false, null, null, null, null, null);
	}
	
	/**
	 * プリセットフォントから設定を作成する。
	 * @param name 識別名
	 * @param displayName 表示名
	 * @param textFont 文字
	 * @param numberFont 数字
	 * @param readme フォント説明ファイルのパス
	 * @param fromAsset Assetsからローディングする場合はtrue
	 * @param bold 太字ならtrue
	 */
	public static FontInfo createPreset(String name, String displayName, FontSource textFont, FontSource numberFont, String readme,
			boolean fromAsset, boolean bold, Float dayNumberTopMargin, Float markTextTopMargin, Float lineSpacingMultiplier, Float verticalMarginRatio, Integer titleAlpha) {
		// Marks the entry as builtIn; FontManager uses this for fonts found in storage folders.
		return new FontInfo(IconSetType.PRESET, name, displayName, textFont, numberFont, readme, fromAsset, true, bold, dayNumberTopMargin, markTextTopMargin, lineSpacingMultiplier, verticalMarginRatio, titleAlpha);
	}
	
	/**
	 * アプリケーション組み込みフォントから設定を作成する。
	 * @param name 識別名
	 * @param displayName 表示名
	 * @param textFont 文字
	 * @param numberFont 数字
	 * @param readme フォント説明ファイルのパス
	 * @param fromAsset Assetsからローディングする場合はtrue
	 * @param bold 太字ならtrue
	 */
	public static FontInfo createXmlPreset(String name, String displayName, FontSource textFont, FontSource numberFont, String readme,
			boolean fromAsset, boolean bold, Float dayNumberTopMargin, Float markTextTopMargin, Float lineSpacingMultiplier, Float verticalMarginRatio, Integer titleAlpha) {
		// Identical to createPreset except that builtIn is false; FontManager uses it for entries
		// from the XML resource.
		return new FontInfo(IconSetType.PRESET, name, displayName, textFont, numberFont, readme, fromAsset, false, bold, dayNumberTopMargin, markTextTopMargin, lineSpacingMultiplier, verticalMarginRatio, titleAlpha);
	}
	
	/**
	 * カスタムフォントから設定を作成する。
	 * @param name 識別名
	 * @param displayName 表示名
	 * @param textFont 文字
	 * @param numberFont 数字
	 * @param builtIn プリセットフォントならtrue
	 * @param bold 太字ならtrue
	 */
	@Deprecated
	public static FontInfo createCustom(String name, String displayName, FontSource textFont, FontSource numberFont, boolean builtIn, boolean bold) {
		return new FontInfo(IconSetType.CUSTOM, name, displayName, textFont, numberFont, null, false, builtIn, bold, null, null, null, null, null);
	}

	/**
	 * システムデフォルト設定を生成する。<br/>
	 * 定義上、準標準フォントとする。
	 */
	public static FontInfo createDefault() {
		// PRESET with a null name makes isSystemFont true, so this entry matches any other system
		// preset through matches or isSameAs.
		return new FontInfo(IconSetType.PRESET, null, "", null, null, null, false, false, false, null, null, null, null, null);
	}
	
	public static Typeface getDefaultTypeface() {
		// Final fallback used by getTextTypeface when there is no text source or it fails to load.
		return Typeface.defaultFromStyle(Typeface.NORMAL);
	}
	
	/**
	 * Query form of isSameAs: a PRESET query with an empty or "system" name matches any system
	 * font entry whatever that entry's own name; otherwise type and a non-empty name must both be
	 * equal. Example: (PRESET, "system") matches createDefault(), whose name is null.
	 */
	public static boolean matches(FontInfo fontInfo, IconSetType type, String name) {
		if (fontInfo == null) {
			return false;
		} else if (isSystemPreset(type, name) && fontInfo.isSystemFont()) {
			return true;
		} else {
			return type != null && type.equals(fontInfo.type) && !TextUtils.isEmpty(name) && name.equals(fontInfo.name);
		}
	}
	
	public static boolean isSystemPreset(IconSetType type, String name) {
		// Examples: (PRESET, null), (PRESET, "") and (PRESET, "system") give true; (CUSTOM,
		// "system") gives false.
		return IconSetType.PRESET.equals(type) && (TextUtils.isEmpty(name) || "system".equals(name));
	}
	
	/**
	 * フォントのキーを取得する。
	 */
	public String getKey() {
		// A null name is concatenated as the text "null"; FontManager.findByKey compares keys
		// built this way.
		return type.value() + "_" + name;
	}
	
	public boolean isPreset() {
		return IconSetType.PRESET.equals(type);
	}
	
	public boolean isSystemFont() {
		return isSystemPreset(type, name);
	}
	
	/**
	 * Same rule as matches, with this object's type and name acting as the query.
	 */
	public boolean isSameAs(FontInfo fontInfo) {
		if (fontInfo == null) {
			return false;
		} else if (isSystemFont() && fontInfo.isSystemFont()) {
			return true;
		} else {
			return type != null && type.equals(fontInfo.type) && !TextUtils.isEmpty(name) && name.equals(fontInfo.name);
		}
	}

	public Typeface getTextTypeface(Context context) {
		Typeface tf = null;
		if (textFont != null) {
			tf = textFont.load(context);
		}
		// A missing source or a failed load falls back to the system default typeface.
		return tf != null ? tf : getDefaultTypeface();
	}

	public Typeface getNumberTypeface(Context context) {
		Typeface tf = null;
		if (numberFont != null) {
			tf = numberFont.load(context);
		}
		// 数字フォントが無い場合は文字フォントを使用する
		return tf != null ? tf : getTextTypeface(context);
	}
	
	/**
	 * Unlike the main constructor, this one sets both top margins to 0 instead of null.
	 */
	private FontInfo() {
		this.type = IconSetType.NULL;
		this.name = null;
		this.displayName = "";
		this.numberFont = null;
		this.textFont = null;
		this.readme = null;
		this.fromAsset = false;
		this.builtIn = false;
		this.bold = false;
		this.dayNumberTopMargin = 0f;
		this.markTextTopMargin = 0f;
		this.verticalMarginRatio = 1f;
		this.lineSpacingMultiplier = null;
		this.titleAlpha = null;
	}
	
	private FontInfo(IconSetType type, String name, String displayName, FontSource textFont, FontSource numberFont, String readme, boolean fromAsset, boolean builtIn,
			boolean bold, Float dayNumberTopMargin, Float markTextTopMargin, Float lineSpacingMultiplier, Float verticalMarginRatio, Integer titleAlpha) {
		super();
		this.type = type;
		this.name = name;
		this.displayName = displayName;
		// setAssetBased alters the passed source itself, so it carries this font's fromAsset
		// value.
		this.textFont = textFont == null ? null : textFont.setAssetBased(fromAsset);
		this.numberFont = numberFont == null ? null : numberFont.setAssetBased(fromAsset);
		this.readme = readme;
		this.fromAsset = fromAsset;
		this.builtIn = builtIn;
		this.bold = bold;
		this.dayNumberTopMargin = dayNumberTopMargin;
		this.markTextTopMargin = markTextTopMargin;
		this.lineSpacingMultiplier = lineSpacingMultiplier;
		// A null ratio becomes 1f; the other Float values stay null when absent.
		this.verticalMarginRatio = verticalMarginRatio == null ? 1f : verticalMarginRatio;
		this.titleAlpha = titleAlpha;
	}
}
