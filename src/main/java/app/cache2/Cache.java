package app.cache2;

import java.io.File;
import java.io.InputStream;

public interface Cache {
	/**
	 * キャッシュの更新シーケンス秒数を取得します。
	 * 
	 * @param key キー
	 * @return 更新シーケンス秒数
	 */
	Long getExpiry(String key);
	
	/**
	 * キャッシュの更新シーケンス秒数を更新します。
	 * 
	 * @param key キー
	 * @param expires 更新シーケンス秒数
	 */
	void setExpiry(String key, long expires);

	/**
	 * キャッシュ内容を取得します。
	 * 
	 * @param key キー
	 * @return 内容
	 */
	String getContent(String key);
	
	/**
	 * キャッシュ内容を取得します。
	 * 
	 * @param key キー
	 * @return ファイルオブジェクト
	 */
	File getFile(String key);
	
	/**
	 * キャッシュ内容の形式を取得します。
	 * 
	 * @param key キー
	 * @return 形式
	 */
	String getContentType(String key);
	
	/**
	 * キャッシュ内容のユニークキーを取得します。
	 * 
	 * @param key キー
	 * @return ユニークキー
	 */
	String getEtag(String key);
	
	/**
	 * 内容をキャッシュに格納します。
	 * 
	 * @param key キー
	 * @param inputStream 内容ストリーム
	 * @return 格納に成功した場合はtrue
	 */
	boolean store(String key, InputStream inputStream);
	
	/**
	 * Creates or replaces the entry for key; in DataCache, expires is the value getExpiry later
	 * returns.
	 */
	void put(String key, String contentType, String contentFormat, String etag, String description, long expires);
}
