/*
 * Carries the outcome of one resource fetch: the request URL and, when a download actually ran,
 * the ETag it got and the file the data was written to.
 */
package app.filedownload;

import java.io.File;

/**
 * リソースフェッチ結果クラス。<br />
 */
public class FetchResult {
	/** リクエストURL */
	public String url;
	/** ダウンロード作業を行った場合はtrue */
	public boolean updated;
	/** ダウンロード時に得られたETag文字列 */
	public String etag;
	/** ダウンロード結果ファイル。ダウンロードデータはこのファイルを介して読み取り可能 */
	public File tempFile;

	/** ダウンロード時インスタンス生成 */
	public static FetchResult ofUpdated(final String requestUrl, final String eTag, final File storedFile) {
		// updated is true here, so callers read tempFile and etag; ofNotUpdated leaves both null.
		final FetchResult result = new FetchResult();
		result.url = requestUrl;
		result.updated = true;
		result.etag = eTag;
		result.tempFile = storedFile;
		return result;
	}

	/** ダウンロード時以外インスタンス生成 */
	public static FetchResult ofNotUpdated(final String requestUrl) {
		final FetchResult result = new FetchResult();
		result.url = requestUrl;
		result.updated = false;
		result.etag = null;
		result.tempFile = null;
		return result;
	}

	private FetchResult() {
	}
}
