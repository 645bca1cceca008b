/*
 * Keeps a process-wide list of FontInfo entries and answers lookups against it. init stores the
 * application context and locale, then rebuilds the list: it clears it, parses the font XML raw
 * resource into asset-based entries, and appends fonts found as subfolders of "quatefen/font/res/"
 * in internal storage and, when enabled, external storage. The rebuild and the lookup methods
 * share the instance lock. reload and getFontNameFromResources reuse the stored context, so init
 * must run first. getFonts rebuilds the list on every call.
 */
package app.theme;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import api.model.Font;
import app.filedownload.FileUtil;
import app.theme.FontInfo.FontSource;
import filters.RegexFileFilter;
import calendar2.CalendarRawResources;
import calendar2.CalendarStrings;
import app.util.BuildConfigReader;
import app.util.ExifConfig;
import app.util.LocaleUtils;
import db.IconSetType;

/**
 * フォントを管理する(シングルトン)。
 *
 */
public class FontManager {
	private static boolean verbose; static {verbose = BuildConfigReader.debug & false;}
	private static final String tag = "n";
	
	
	
	private Context context = null;
	private File rootDir = null;
	private boolean initialized = false;
	private Locale locale = null;
	/**
	 * Order is XML entries, then internal-storage folders, then external-storage folders; lookups
	 * return the first match in this order.
	 */
	private final List<FontInfo> fonts = new ArrayList<FontInfo>();
	private Float scale = null;
	
	/**
	 * The instance is created when getInstance first touches this holder class, through class
	 * initialisation.
	 */
	private static class Holder {
		private static final FontManager INSTANCE = new FontManager();
	}
	

	private FontManager() {
	}

	/**
	 * インスタンスを取得する。存在しない場合は生成される。
	 */
	public static FontManager getInstance() {
		return Holder.INSTANCE;
	}
	
	/**
	 * フォント設定をリロードする。
	 */
	public void reload() {
		// Reuses the stored context and root directory, so it needs an earlier init; before that
		// the context is null.
		init(context, rootDir);
	}
	
	/**
	 * 管理対象のフォントを初期化する。
	 */
	public void init(Context context, File rootDir) {
		// The stored fields change only on the first call or after the default locale changes, but
		// the list is rebuilt on every call either way.
		Locale locale = Locale.getDefault();
		if (!this.initialized || !locale.equals(this.locale)) {
			// This block locks the class object, while the list rebuild below locks the instance.
			synchronized(FontManager.class) {
				if (!this.initialized || !locale.equals(this.locale)) {
					this.context = context.getApplicationContext();
					this.rootDir = rootDir;
					this.initialized = true;
					this.locale = locale;
				}
			}
		}
		
		context = context.getApplicationContext();
		loadFromXml(context, rootDir, verbose);
	}
	
	/**
	 * 組み込みフォントを読み込む。
	 */
	private synchronized void loadFromXml(Context context, File rootDir, boolean verbose) {
		// フォントのバージョンチェックは行わない
		
		this.fonts.clear();
		InputStream in = null;
		// One try covers the whole parse: any exception, such as a missing required attribute,
		// ends the loop, keeps the fonts added before it, and still lets the directory scan run.
		try {
			in = context.getResources().openRawResource(CalendarRawResources.font);
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			DocumentBuilder db = dbf.newDocumentBuilder();
			Document document = db.parse(in);
			Element root = document.getDocumentElement();
			NodeList nodeList = root.getElementsByTagName("font");
			if (nodeList != null) {
				for (int i=0; i<nodeList.getLength(); i++) {
					Node fontNode = nodeList.item(i);
					// id, name, text-font, number-font and readme are dereferenced without null
					// checks; the later attributes are optional and checked.
					Node id = fontNode.getAttributes().getNamedItem("id");
					Node name = fontNode.getAttributes().getNamedItem("name");
					Node textFont = fontNode.getAttributes().getNamedItem("text-font");
					Node numberFont = fontNode.getAttributes().getNamedItem("number-font");
					Node readme = fontNode.getAttributes().getNamedItem("readme");
					Node bold = fontNode.getAttributes().getNamedItem("bold");
					Node dayNumberTopMargin = fontNode.getAttributes().getNamedItem("dayNumberTopMargin");
					Node markTextTopMargin = fontNode.getAttributes().getNamedItem("markTextTopMargin");
					Node verticalMarginRatio = fontNode.getAttributes().getNamedItem("verticalMarginRatio");
					Node lineSpacingMultiplier = fontNode.getAttributes().getNamedItem("lineSpacingMultiplier");
					Node titleAlpha = fontNode.getAttributes().getNamedItem("titleAlpha");
					
					String idValue = id.getNodeValue();
					String nameValue = name.getNodeValue();
					
					FontSource textFontSource = null;
					String textFontValue = textFont.getNodeValue();
					// An empty text-font leaves the source null, so the entry draws with the
					// system default typeface.
					if (!TextUtils.isEmpty(textFontValue)) {
						textFontSource = new FontSource(textFontValue);
					}
					FontSource numberFontSource = null;
					String numberFontValue = numberFont.getNodeValue();
					if (!TextUtils.isEmpty(numberFontValue)) {
						numberFontSource = new FontSource(numberFontValue);
					}
					String readmeValue = readme.getNodeValue();
					boolean boldValue = false;
					if (bold != null) {
						String temp = bold.getNodeValue();
						if( temp != null) {
							// The comparison ignores case, so "TRUE" gives true; an absent
							// attribute leaves bold false.
							boldValue = "true".equals(temp.toLowerCase());
						}
					}
					// Each numeric attribute is parsed on its own; an unparseable value stays null
					// without affecting the others.
					Float dayNumberTopMarginValue = null;
					if (dayNumberTopMargin != null) {
						try {
							String temp = dayNumberTopMargin.getNodeValue();
							if (temp != null) {
								dayNumberTopMarginValue = Float.parseFloat(temp);
							}
						} catch (NumberFormatException e) {
						}
					}
					Float markTextTopMarginValue = null;
					if (markTextTopMargin != null) {
						try {
							String temp = markTextTopMargin.getNodeValue();
							if (temp != null) {
								markTextTopMarginValue = Float.parseFloat(temp);
							}
						} catch (NumberFormatException e) {
						}
					}
					Float lineSpacingMultiplierValue = null;
					if (lineSpacingMultiplier != null) {
						try {
							String temp = lineSpacingMultiplier.getNodeValue();
							if (temp != null) {
								lineSpacingMultiplierValue = Float.parseFloat(temp);
							}
						} catch (NumberFormatException e) {
						}
					}
					Float verticalMarginRatioValue = null;
					if (verticalMarginRatio != null) {
						try {
							String temp = verticalMarginRatio.getNodeValue();
							if (temp != null) {
								verticalMarginRatioValue = Float.parseFloat(temp);
							}
						} catch (NumberFormatException e) {
						}
					}
					Integer titleAlphaValue = null;
					if (titleAlpha != null) {
						try {
							String temp = titleAlpha.getNodeValue();
							if (temp != null) {
								// Values are capped above at 255, e.g. "300" gives 255.
								titleAlphaValue = Math.min(Integer.parseInt(temp), 255);
							}
						} catch (NumberFormatException e) {
						}
					}
					// An empty id becomes a null name, which isSystemPreset treats as the system
					// font; fromAsset true makes both sources load from assets.
					this.fonts.add(FontInfo.createXmlPreset(TextUtils.isEmpty(idValue) ? null : idValue, nameValue, textFontSource, numberFontSource, readmeValue, true, boldValue, dayNumberTopMarginValue, markTextTopMarginValue, lineSpacingMultiplierValue, verticalMarginRatioValue, titleAlphaValue));
				}
			}
		} catch (Exception e) {
			if (BuildConfigReader.debug) {
				Log.e(tag, "Failed to initialize fonts.", e);
			}
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
				}
			}
		}
		// Runs after the XML entries are in place, so folders whose names equal an XML id are
		// skipped.
		loadFromDirectories(context);
	}
	
	/**
	 * フォルダを検索しフォントを登録する。<br/>
	 */
	private synchronized void loadFromDirectories(Context context) {
		// External storage is searched only when ExifConfig.enabled is set.
		File sdcard = ExifConfig.enabled ? context.getExternalFilesDir(null) : null;
		File storage = context.getFilesDir();
		File sdcardFontDir = new File(sdcard, "quatefen/font/res/");
		File storageFontDir = new File(storage, "quatefen/font/res/");
		// Internal-storage folders are listed before external ones, so the internal copy wins when
		// both hold the same folder name.
		List<File> fontDirs = new ArrayList<File>();
		File[] storageFontFiles = storageFontDir.listFiles();
		if(storageFontFiles != null) {
			fontDirs.addAll(Arrays.asList(storageFontFiles));
		}
		File[] sdcardFontFiles = sdcardFontDir.listFiles();
		if(sdcardFontFiles != null) {
			fontDirs.addAll(Arrays.asList(sdcardFontFiles));
		}
		for(File fontDir :fontDirs){
			String fontId = fontDir.getName();
			boolean isSameFont = false;
			// The check also covers fonts added earlier in this loop, so only the first folder
			// with a given name is registered.
			for(FontInfo font : fonts){
				if(!TextUtils.isEmpty(fontId) && fontId.equals(font.name)){
					isSameFont = true;
					break;
				}
			}
			if(!isSameFont){
				// The descriptor must carry the current language code in its name, e.g. "ja" needs
				// a file like "font.ja.json"; a folder without one is skipped.
				String lang = Locale.getDefault().getLanguage();
				File[] fs = fontDir.listFiles(new RegexFileFilter(".+\\." + lang + "\\.json"));
				File readmeFile = null;
				Font fontinfo = null;
				if(fs != null && fs.length > 0 && fs[0] != null){
					readmeFile = fs[0];
					// The descriptor is read as a Font; its name becomes the display name and its
					// number field controls the number-font lookup.
					fontinfo = FileUtil.readObject(readmeFile, Font.class);
				}else{
					continue;
				}

				String displayName = fontinfo.name;
				FontSource textFontSource = null;
				FontSource numberFontSource = null;
				// The first matching font file becomes the text font; File.listFiles gives no
				// guaranteed order, and a folder without a match is skipped.
				fs = fontDir.listFiles(new RegexFileFilter(".+\\.(ttf|TTF|otf|OTF)"));
				if(fs != null && fs.length > 0 && fs[0] != null){
					String textFontValue = fs[0].getAbsolutePath();
					if (!TextUtils.isEmpty(textFontValue)) {
						textFontSource = new FontSource(textFontValue);
						// The "number" subfolder is searched only when the descriptor has a number
						// value; otherwise the number source stays null and FontInfo falls back to
						// the text font.
						if(fontinfo.number != null){
							File numberDir = new File(fontDir, "number");
							fs = numberDir.listFiles(new RegexFileFilter(".+\\.(ttf|TTF|otf|OTF)"));
							if(fs != null && fs.length > 0 && fs[0] != null){
								String numberFontValue = fs[0].getAbsolutePath();
								if (!TextUtils.isEmpty(numberFontValue)) {
									numberFontSource = new FontSource(numberFontValue);
								}
							}else{
								// 数字フォントが見つからない場合は文字フォントを使用する
								numberFontSource = textFontSource;
							}
						}
					}
				}else{
					continue;
				}
				String readMe = readmeFile.getAbsolutePath();

				// Folder fonts load from file paths (fromAsset false) and are marked builtIn,
				// bold, with both top margins 0.
				fonts.add(FontInfo.createPreset(TextUtils.isEmpty(fontId) ? null : fontId, displayName, textFontSource, numberFontSource, readMe, false, true, 0.0f, 0.0f, null, null, null));
			}
		}
	}
	
	/**
	 * 指定のタイプおよび識別名に対応するフォントを検索し、取得する。
	 * @param type タイプ
	 * @param id 識別名
	 * @return フォント
	 */
	public synchronized FontInfo findFont(IconSetType type, String id) {
		// Returns the first entry in list order for which FontInfo.matches holds, or null.
		for (FontInfo item : this.fonts) {
			if (FontInfo.matches(item, type, id)) {
				return item;
			}
		}
		return null;
	}
	
	/**
	 * 端末のデフォルトフォントを取得する。
	 */
	public FontInfo getDefaultFont() {
		FontInfo f = null;
		
		try {
			// Under a Japanese locale the third entry is used; with fewer than three entries the
			// index exception is caught and the first entry is returned. An empty list gives null.
			if( context != null && LocaleUtils.isJapaneseLanguage(context) ){
				// 日本語ロケールの場合は3番目のフォントを使用する
				f = !fonts.isEmpty() ? fonts.get(2) : null;
				return f;
			}
		} catch(Exception e) {
		}
		f = !fonts.isEmpty() ? fonts.get(0) : null;
		return f;
	}

	public String getFontDisplayName(final FontInfo font) {
		if (font == null) {
			return "";
		} else if (font.isPreset()) {
			// Presets prefer a localized resource string and fall back to displayName when the
			// lookup returns "".
			String name = getFontNameFromResources(font.name);
			return TextUtils.isEmpty(name) ? font.displayName : name;
		}
		return font.displayName;
	}

	public String getFontNameFromResources(final String id) {
		if (TextUtils.isEmpty(id)) {
			// An empty id is the system font, which uses the fixed default name; this needs the
			// context stored by init.
			return context.getString(CalendarStrings.defaultFontName);
		} else {
			final Resources r = context.getResources();
			// The resource name is built from the id, e.g. id "abc" looks up the string
			// "quatefen_res_font_name_abc". A result of 0 means not found.
			int nid = r.getIdentifier("quatefen_res_font_name_"+id, "string", context.getPackageName());
			if (nid > 0) {
				return context.getString(nid);
			}
		}
		// "" signals that no resource string exists, so getFontDisplayName falls back to
		// displayName.
		return "";
	}

	/**
	 * キーに一致するフォントを取得する。
	 * @param key キー
	 * @return フォント
	 */
	public synchronized FontInfo findByKey(String key) {
		// A null or empty key returns null without searching; matching keys are built by
		// FontInfo.getKey.
		if (!TextUtils.isEmpty(key)) {
    		for (FontInfo font : this.fonts) {
    			if (key.equals(font.getKey())) {
    				return font;
    			}
    		}
		}
		return null;
	}
	
	/**
	 * すべてのフォントを取得する。<br/>
	 * @return フォントの一覧
	 */
	public List<FontInfo> getFonts() {
		// Rebuilds the list on every call and returns a copy, so the returned list does not
		// change on later reloads.
		this.reload();
		// Takes the same instance lock as the rebuild, so the copy never captures a list that
		// another thread is rebuilding.
		synchronized (this) {
			return new ArrayList<FontInfo>(this.fonts);
		}
	}
}
